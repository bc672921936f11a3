/*
 * Shows one voice channel as a room: it gets a RoomViewModel, collects its state and rebuilds the
 * UI from it on every change. User actions go back to the view model through join, leave,
 * toggleMode, setTalking and deleteChannel. The channel is joined only after the microphone
 * permission has been checked or requested, and the join happens whether or not the permission is
 * granted, so a user without it can still listen. The talk button reads mode, speaking and mic
 * availability from the same state, and its gestures work differently in push-to-talk and open-mic
 * modes. Only the host can delete the channel, and only after confirming in a dialog.
 */
package com.lansazo.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lansazo.app.App
import com.lansazo.app.audio.ChannelSession

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomScreen(app: App, channelCode: String, channelName: String, onBack: () -> Unit) {
    // viewModel() keeps the instance in the current ViewModelStoreOwner, so recompositions reuse
    // it and the factory is used only when the instance is first created.
    val vm: RoomViewModel = viewModel(factory = RoomViewModelFactory(app))
    // Each recomposition reads the latest snapshot, so every use of st below, including lambdas
    // built in this pass, sees the most recent state.
    val st by vm.state.collectAsState()
    val context = LocalContext.current
    // Starts false, so until the launched effect runs, the first frame shows the talk button
    // disabled and the missing-permission warning.
    var hasMic by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Records the user's answer and then joins either way; a denial leaves hasMic false, which
    // keeps talking disabled while listening still works.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        hasMic = ok
        vm.join(channelCode, channelName)
    }
    // Runs once each time the screen enters composition, and join is reached by exactly one path:
    // directly when the permission is already granted, or from the launcher callback after the
    // system prompt.
    LaunchedEffect(Unit) {
        hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (hasMic) vm.join(channelCode, channelName)
        else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(channelName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Volver") } },
                actions = {
                    if (st.isHost) {
                        // This only opens the confirmation dialog; the deletion itself starts from
                        // the dialog's confirm button.
                        TextButton(onClick = { showDeleteDialog = true }) {
                            Text("Borrar", color = MaterialTheme.colorScheme.error)
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
        ) {
            // Status line
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Any mode other than "ptt" is shown as open microphone. The owner switches the mode
                // by tapping it.
                Text(
                    text = if (st.mode == ChannelSession.MODE_PTT) "Walkie-talkie" else "Microfono abierto",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = if (st.isHost) Modifier.clickable { vm.toggleMode() } else Modifier,
                )
                // The text and colour both come from the exhaustive helpers at the end, so each
                // Status value has its own label and colour.
                Text(
                    text = statusLabel(st.status),
                    style = MaterialTheme.typography.labelMedium,
                    color = statusColor(st.status),
                    modifier = Modifier.padding(start = 12.dp),
                )
                // The weighted spacer takes all leftover width, which pushes the peer count to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "${st.peers.size} en el canal",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // st is a delegated property, so Kotlin cannot smart-cast st.error after the null
            // check; the !! below re-reads it from the same snapshot.
            if (st.error != null) {
                Text(
                    text = st.error!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Peers list
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by clientId keeps each row's identity when the list reorders; Compose
                // requires these keys to be unique within the list.
                items(st.peers, key = { it.clientId }) { p ->
                    PeerRow(p.handle, p.talking, p.connected)
                }
                // The placeholder row exists only while the peer list is empty, so it never shows
                // beside real peers.
                if (st.peers.isEmpty()) {
                    item {
                        Text(
                            "Esperando gente...",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
            }

            // Actions
            TextButton(
                onClick = { vm.leave(); onBack() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Salir del canal") }

            // The same mode test as the status line: any value other than MODE_PTT counts as open
            // microphone.
            val ptt = st.mode == ChannelSession.MODE_PTT
            val speaking = st.speaking
            // Talking needs both the OS permission and the session's own mic availability; for
            // example, a granted permission with micAvailable false still disables the button.
            val canTalk = hasMic && st.micAvailable
            TalkButton(
                ptt = ptt,
                speaking = speaking,
                canTalk = canTalk,
                onToggle = { vm.setTalking(!st.speaking) },
                onPress = { vm.setTalking(true) },
                onRelease = { vm.setTalking(false) },
            )

            // Shown below the talk button only while the permission is missing; it agrees with the
            // disabled button and the unavailable label.
            if (!hasMic) {
                Text(
                    "Sin permiso de microfono: puedes escuchar, pero no hablar",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Confirming first hides the dialog, then starts the deletion: a null error leaves the screen
    // through onBack, and any other value is shown as a short toast and keeps the user in the
    // room.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Borrar canal") },
            text = { Text("Se cerrara para todos. No se puede deshacer.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    vm.deleteChannel { err ->
                        if (err == null) onBack()
                        else Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Borrar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancelar") }
            },
        )
    }
}

@Composable
private fun PeerRow(handle: String, talking: Boolean, connected: Boolean) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // An empty handle gives "?"; otherwise the first character is uppercased, so "ana"
                // shows "A".
                Text(
                    text = (if (handle.isEmpty()) "?" else handle.take(1)).uppercase(),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(Modifier.size(12.dp))
            // An empty handle is shown as "@anon" rather than a bare "@".
            Text(
                "@${if (handle.isEmpty()) "anon" else handle}",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            if (talking) {
                Icon(
                    imageVector = Icons.Filled.Mic,
                    contentDescription = "Hablando",
                    tint = MaterialTheme.colorScheme.primary,
                )
            } else if (!connected) {
                Text(
                    "conectando",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * A large round mic button with a caption. Its behaviour comes from a pointerInput gesture loop
 * rather than onClick: in push-to-talk it reports a press and a release, and in open-mic mode each
 * touch toggles speaking.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TalkButton(
    ptt: Boolean,
    speaking: Boolean,
    canTalk: Boolean,
    onToggle: () -> Unit,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    // Order matters: the unavailable case is checked first, so ptt=true, speaking=true,
    // canTalk=false gives "Microfono no disponible" rather than "Hablando...".
    val label = when {
        !canTalk -> "Microfono no disponible"
        ptt && speaking -> "Hablando..."
        ptt -> "Mantén pulsado para hablar"
        speaking -> "Silenciar microfono"
        else -> "Activar microfono"
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Presses are handled by the pointerInput gesture below
        FilledIconButton(
            onClick = {},
            modifier = Modifier
                .size(96.dp)
                .pointerInput(ptt, canTalk) {
                    // A disabled button takes no gestures.
                    if (!canTalk) return@pointerInput
                    // The gesture block restarts whenever ptt or canTalk changes.
                    // requireUnconsumed=false lets the down event through even if the button
                    // consumes it. In push-to-talk, onRelease runs after both a lift and a
                    // cancellation, so speaking does not stay on. In open mode the toggle fires on
                    // touch-down, not on lift.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        if (ptt) {
                            onPress()
                            waitForUpOrCancellation()
                            onRelease()
                        } else {
                            onToggle()
                        }
                    }
                },
            enabled = canTalk,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = when {
                    // The disabled colour is checked before speaking, matching the label order
                    // above.
                    !canTalk -> MaterialTheme.colorScheme.surfaceVariant
                    speaking -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.primaryContainer
                },
            ),
        ) {
            // The icon follows speaking alone, and the computed label doubles as its accessibility
            // description.
            Icon(
                imageVector = if (speaking) Icons.Filled.Mic else Icons.Filled.MicOff,
                contentDescription = label,
                modifier = Modifier.size(40.dp),
                tint = if (speaking) MaterialTheme.colorScheme.onPrimary
                       else MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // The top padding is larger than the 96 dp button, so this caption, centred in the same
        // Box, sits below the button instead of over it.
        Text(
            text = label,
            modifier = Modifier.padding(top = 104.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * This is an exhaustive when over the enum, so adding a Status value will not compile until it
 * gets a label here.
 */
private fun statusLabel(s: ChannelSession.Status): String = when (s) {
    ChannelSession.Status.CONNECTING -> "Conectando..."
    ChannelSession.Status.ONLINE -> "En linea"
    ChannelSession.Status.OFFLINE -> "Sin conexion"
}

/**
 * It is marked composable because it reads MaterialTheme.colorScheme, which is available only
 * during composition.
 */
@Composable
private fun statusColor(s: ChannelSession.Status) = when (s) {
    ChannelSession.Status.ONLINE -> MaterialTheme.colorScheme.primary
    ChannelSession.Status.CONNECTING -> MaterialTheme.colorScheme.secondary
    ChannelSession.Status.OFFLINE -> MaterialTheme.colorScheme.error
}
