/*
 * Creates one UpdateController per App, bound to this composition's coroutine scope, and runs one
 * automatic check when it is first created. UpdateGate always draws the app content. While the
 * controller holds a release it also draws a dialog whose buttons follow the controller's phase:
 * update, an empty slot while downloading, then install. Putting the update off only clears the
 * release, so the next check can offer it again.
 */
package com.lansazo.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lansazo.app.App
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.HotUpdate
import com.lansazo.app.core.UpdateChecker

/** One UpdateController for the app's screens; it checks for a release once at start. */
@Composable
fun rememberUpdateController(app: App): UpdateController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recreated only when app changes. The scope from rememberCoroutineScope is cancelled when
    // this composable leaves composition, and the controller's work goes with it.
    val controller = remember(app) {
        UpdateController(app, UpdateChecker(app.settings, app.api.http), AppUpdater(app), HotUpdate(app), app.remoteConfig)
            .also { it.scope = scope }
    }
    // Keyed on the controller, so the automatic check runs once per controller and not on every
    // recomposition.
    LaunchedEffect(controller) { controller.check(manual = false, context) }
    return controller
}

/** Draws [content] and, over it, the update dialog while a release is offered. */
@Composable
fun UpdateGate(app: App, updates: UpdateController, content: @Composable () -> Unit) {
    content()
    // With no release offered, nothing is drawn over the content.
    val release = updates.release ?: return
    // Null when the context is not an Activity. startUpdate receives it as it is.
    val activity = LocalContext.current as? Activity
    // Putting it off drops the offer until the next check.
    val putOff = { if (!updates.downloading) updates.release = null }
    AlertDialog(
        onDismissRequest = putOff,
        title = { Text("Nueva version ${release.version}") },
        text = {
            Column {
                if (release.notes.isNotEmpty()) Text(release.notes)
                if (updates.phase == UpdateController.Phase.DOWNLOADING) {
                    // Progress runs from 0 to 100 and the indicator wants 0 to 1, so 45 becomes
                    // 0.45.
                    LinearProgressIndicator(progress = { updates.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("Descargando... ${updates.progress}%")
                }
                updates.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            when (updates.phase) {
                UpdateController.Phase.INSTALLER ->
                    TextButton(onClick = { updates.openInstaller() }) { Text("Instalar") }
                // No confirm action exists while downloading.
                UpdateController.Phase.DOWNLOADING -> {}
                else -> TextButton(onClick = { updates.startUpdate(activity, app.packageName) }) { Text("Actualizar") }
            }
        },
        dismissButton = {
            if (!updates.downloading) TextButton(onClick = putOff) { Text("Mas tarde") }
        },
    )
}
