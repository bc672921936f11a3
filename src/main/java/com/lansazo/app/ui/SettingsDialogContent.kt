/*
 * Bundles the dialog's five field states into a callable composable. The order of the values
 * passed to onSave matches ChannelsViewModel.saveSettings: baseUrl, turnUrl, turnUser, turnPass,
 * manifestUrl. All five are plain Strings, so swapped positions would not be caught by the
 * compiler.
 */
package com.lansazo.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Save button of the settings dialog; passes the current field values to [onSave].
 */
internal class SettingsDialogContent(
    private val onSave: (String, String, String, String, String) -> Unit,
    private val baseUrl: MutableState<String>,
    private val turnUrl: MutableState<String>,
    private val turnUser: MutableState<String>,
    private val turnPass: MutableState<String>,
    private val manifestUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading each value inside the click lambda sends the latest edits at click time.
        TextButton(onClick = {
            onSave(
                baseUrl.value,
                turnUrl.value,
                turnUser.value,
                turnPass.value,
                manifestUrl.value,
            )
        }) { Text("Save") }
    }
}
