/*
 * Renders the channel at index in items as a card that opens that channel when clicked.
 */
package com.lansazo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lansazo.app.core.ApiClient

@Composable
fun ChannelItem(index: Int, items: List<ApiClient.Channel>, onOpenChannel: (ApiClient.Channel) -> Unit) {
    val channel = items[index]
    // Keyed on the callback and the channel, the lambda keeps its identity across recompositions.
    ChannelCard(channel = channel, onClick = remember(onOpenChannel, channel) { { onOpenChannel(channel) } })
}
