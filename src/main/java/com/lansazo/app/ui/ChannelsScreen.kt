/*
 * Builds the channel list screen from ChannelsViewModel. The list loads once on entry, and the
 * screen then redraws from the view model's state and the collected room state. The top bar, the
 * active channel banner and the list all lead out through onOpenChannel. The two dialogs are
 * driven by local flags that the top bar receives. Logout first clears the activity's
 * ViewModelStore and then calls onLoggedOut.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lansazo.app.App
import com.lansazo.app.core.ApiClient

/** The channel list, with the active channel's bar and the create and settings dialogs. */
@Composable
fun ChannelsScreen(
    app: App,
    onOpenChannel: (ApiClient.Channel) -> Unit,
    onLoggedOut: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // The factory is used only when the store has no ChannelsViewModel yet. Afterwards the same
    // instance is returned until the store is cleared.
    val vm: ChannelsViewModel = viewModel(factory = ChannelsViewModelFactory(app))
    // These are plain remember states, so an open dialog is closed again if the activity is
    // recreated.
    val showCreate = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val room by vm.channelState.collectAsState()
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    // Logging out drops the activity's view models, so the login and the next user start afresh.
    val store = LocalViewModelStoreOwner.current?.viewModelStore
    // The order matters: the store is cleared first, so nothing created for this user survives
    // into the next login.
    val loggedOut = { store?.clear(); onLoggedOut() }

    // The flags are passed as MutableState, so the bar can set them directly.
    Scaffold(topBar = { ChannelsTopBar(vm, onCheckUpdate, loggedOut, showCreate, showSettings) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (vm.handle.isNotEmpty()) {
                Text("@${vm.handle}", style = MaterialTheme.typography.labelLarge)
            }
            // The banner appears only while the room state is active, and tapping its text reopens
            // that channel.
            if (room.active) {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to the code. For example, code "abc" with an empty name shows
                        // "En el canal: abc".
                        val name = room.channelName.ifEmpty { room.channelCode }
                        Column(
                            modifier = Modifier.weight(1f)
                                .clickable { onOpenChannel(ApiClient.Channel(room.channelCode, name)) },
                        ) { BannerText("En el canal: $name") }
                        TextButton(onClick = { vm.leaveActiveChannel() }) { Text("Salir") }
                    }
                }
            }
            if (vm.loading) Text("Cargando...", style = MaterialTheme.typography.bodySmall)
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The list is read once per recomposition, and both the key and content-type lookups
            // get this same list.
            val channels = vm.channels
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys come from each channel's code. LazyColumn throws on duplicate keys, so
                // codes must be unique within the list.
                items(
                    count = channels.size,
                    key = ItemKeyLookup({ (it as ApiClient.Channel).code }, channels),
                    contentType = ItemContentTypeLookup(DefaultItemKey, channels),
                ) { index -> ChannelItem(index, channels, onOpenChannel) }
            }
        }
    }

    // The dialogs are drawn after the Scaffold, outside it, so they appear over the whole screen.
    if (showSettings.value) SettingsDialog(app, vm) { showSettings.value = false }
    if (showCreate.value) {
        // The dialog is closed before navigating, so it is not left open when the user comes back.
        CreateChannelDialog(vm, onDismiss = { showCreate.value = false }) { ch ->
            showCreate.value = false
            onOpenChannel(ch)
        }
    }
}

/**
 * The five fields are copied from the settings once, when the dialog enters composition. Edits
 * stay in these local states until the confirm action passes all five to vm.saveSettings and
 * closes the dialog. Cancel or a dismissal discards them.
 */
@Composable
private fun SettingsDialog(app: App, vm: ChannelsViewModel, onDismiss: () -> Unit) {
    val settings = app.settings
    val url = remember { mutableStateOf(settings.baseUrl) }
    val turn = remember { mutableStateOf(settings.turnUrl) }
    val turnUser = remember { mutableStateOf(settings.turnUsername) }
    val turnPass = remember { mutableStateOf(settings.turnCredential) }
    val manifest = remember { mutableStateOf(settings.appManifestUrl) }
    // Built once, but it holds the MutableStates themselves, so the values it saves are the ones
    // present at click time. Its result is what the confirm slot draws.
    val save = remember {
        SettingsDialogContent(
            { u, t, tu, tp, m -> vm.saveSettings(u, t, tu, tp, m); onDismiss() },
            url, turn, turnUser, turnPass, manifest,
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ajustes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every field is single-line and writes straight into its own state.
                OutlinedTextField(url.value, { url.value = it }, label = { Text("Servidor") }, singleLine = true)
                OutlinedTextField(turn.value, { turn.value = it }, label = { Text("TURN URL") }, singleLine = true)
                OutlinedTextField(turnUser.value, { turnUser.value = it }, label = { Text("TURN usuario") }, singleLine = true)
                OutlinedTextField(turnPass.value, { turnPass.value = it }, label = { Text("TURN clave") }, singleLine = true)
                OutlinedTextField(manifest.value, { manifest.value = it }, label = { Text("Manifiesto de actualizaciones") }, singleLine = true)
            }
        },
        confirmButton = { save() },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/**
 * Creates a channel through vm.createChannel. Name and topic are local text states. The community
 * comes from a radio list of vm.communities, and the view model reports progress and errors
 * through creating and createError.
 */
@Composable
private fun CreateChannelDialog(vm: ChannelsViewModel, onDismiss: () -> Unit, onCreated: (ApiClient.Channel) -> Unit) {
    var name by remember { mutableStateOf("") }
    var topic by remember { mutableStateOf("") }
    var communityId by remember { mutableStateOf("") }
    // With no choice made, the first community is selected. For example, communities [c1, c2] give
    // "c1". An empty list gives "", and that is what gets sent.
    val selected = communityId.ifEmpty { vm.communities.firstOrNull()?.id.orEmpty() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nuevo canal") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, singleLine = true)
                OutlinedTextField(topic, { topic = it }, label = { Text("Tema") }, singleLine = true)
                // Tapping either the row or the radio button selects that community.
                vm.communities.forEach { c ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { communityId = c.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = c.id == selected, onClick = { communityId = c.id })
                        Text(c.name)
                    }
                }
                // The view model's create error is shown inside the dialog, so the user can
                // correct it and try again.
                vm.createError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !vm.creating, onClick = { vm.createChannel(name.trim(), topic.trim(), selected, onCreated) }) {
                Text("Crear")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
