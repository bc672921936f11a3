/*
 * Shows a banner string as small body text with 12 dp of padding on every side, in the color
 * Material uses for content on a secondary container.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BannerText(banner: String) {
    Text(
        text = banner,
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}
