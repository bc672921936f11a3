package com.lansazo.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Save button of the settings dialog; passes the current field values to [onSave].
 */
internal class SettingsDialogContent(
    private val onSave: (String, String, String, String, String) -> Unit,
    private val urlDelegate: androidx.compose.runtime.MutableState<String>,
    private val turnDelegate: androidx.compose.runtime.MutableState<String>,
    private val turnUserDelegate: androidx.compose.runtime.MutableState<String>,
    private val turnPassDelegate: androidx.compose.runtime.MutableState<String>,
    private val manifestDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The values are read when the button is clicked, not during composition, so the latest
        // edits are passed in the order URL, TURN URL, user, password, manifest.
        TextButton(onClick = {
            onSave(
                urlDelegate.value,
                turnDelegate.value,
                turnUserDelegate.value,
                turnPassDelegate.value,
                manifestDelegate.value,
            )
        }) { Text("Save") }
    }
}
