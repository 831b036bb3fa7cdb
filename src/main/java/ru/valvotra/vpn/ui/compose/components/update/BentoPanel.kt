/*
 * Wraps caller content in a full-width rounded box with a faint white fill and border.
 */
package ru.valvotra.vpn.ui.compose.components.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Скин малой панели — полупрозрачный фон + тонкая рамка, радиус 20. */
@Composable
internal fun BentoPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Caller modifiers come before fillMaxWidth, and clipping comes before the background so the
    // 3% white fill stays inside the 20.dp corners; the 6% white border reuses the same shape.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(20.dp)),
    ) { content() }
}
