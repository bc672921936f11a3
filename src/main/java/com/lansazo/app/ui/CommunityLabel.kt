/*
 * Renders a community name as a semibold label in the primary color, with 4 dp of space above it
 * and none on the other sides.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CommunityLabel(comunidad: String) {
    Text(
        text = comunidad,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}
