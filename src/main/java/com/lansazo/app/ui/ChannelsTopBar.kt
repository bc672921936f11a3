/*
 * Draws the channel list's top app bar, whose buttons either call the view model or set flags that
 * the caller owns. Refresh calls vm.refresh, the add button loads communities and then raises
 * showCreate, and the overflow menu routes update checks, settings and logout.
 */
package com.lansazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelsTopBar(
    vm: ChannelsViewModel,
    onCheckUpdates: () -> Unit,
    onLoggedOut: () -> Unit,
    showCreate: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
) {
    TopAppBar(
        title = { Text("Talkies KV") },
        actions = {
            IconButton(onClick = { vm.refresh() }) { Icon(Icons.Default.Refresh, contentDescription = null) }
            IconButton(onClick = { vm.loadCommunities(); showCreate.value = true }) { Icon(Icons.Default.Add, contentDescription = null) }
            TalkiesMenu(
                onUpdates = onCheckUpdates,
                onSettings = { showSettings.value = true },
                onLogout = { vm.logout(onLoggedOut) },
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}
