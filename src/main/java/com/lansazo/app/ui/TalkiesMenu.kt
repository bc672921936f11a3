/*
 * Draws an overflow button that opens a dropdown with three actions. Only the expanded flag is
 * kept locally. Each item closes the menu before it calls its callback, so the menu is not left
 * showing behind a dialog or screen the callback opens.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** The channel list's overflow menu: update check, settings and logout. */
@Composable
fun TalkiesMenu(onUpdates: () -> Unit, onSettings: () -> Unit, onLogout: () -> Unit) {
    // Local to the menu, so the screen never needs to know whether it is open.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Menu") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The update check uses the caller's own callback, and this menu does not choose
            // between a manual and an automatic check.
            DropdownMenuItem(text = { Text("Buscar actualizaciones") }, onClick = { open = false; onUpdates() })
            DropdownMenuItem(text = { Text("Ajustes") }, onClick = { open = false; onSettings() })
            DropdownMenuItem(text = { Text("Cerrar sesion") }, onClick = { open = false; onLogout() })
        }
    }
}
