/*
 * Draws one clickable card for a channel. Topic and community appear only when they are non-empty,
 * and the participant count is always shown.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lansazo.app.core.ApiClient

/** One channel of the list: name, topic, community and how many are in it. */
@Composable
fun ChannelCard(channel: ApiClient.Channel, onClick: () -> Unit) {
    // The whole card is the tap target, not just the name.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(channel.name, style = MaterialTheme.typography.titleMedium)
            if (channel.topic.isNotEmpty()) {
                Text(
                    channel.topic,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // An empty community name leaves out the label completely rather than showing a blank
            // one.
            if (channel.communityName.isNotEmpty()) CommunityLabel(channel.communityName)
            // For example, 3 participants reads "3 en el canal".
            Text(
                "${channel.participants} en el canal",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
