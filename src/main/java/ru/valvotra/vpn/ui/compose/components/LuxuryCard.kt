/*
 * Draws a rounded card: clips content to a 28dp shape, adds a 1dp border, a dark surface fill and
 * a faint accent glow, then pads the content by 16dp. The clip comes first, so everything after it
 * shares that outline.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.borderSubtle
import ru.valvotra.vpn.ui.compose.theme.brandAccent
import ru.valvotra.vpn.ui.compose.theme.surfaceDark

/** Surface card. [highlighted] adds a brand-accent tint border. */
@Composable
fun LuxuryCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // Shared by the clip and the border so their outlines match; the glow repeats the 28dp radius
    // separately.
    val shape = RoundedCornerShape(28.dp)
    val border = if (highlighted) brandAccent.copy(alpha = 0.3f) else borderSubtle
    Box(
        modifier = modifier
            .clip(shape)
            .border(1.dp, border, shape)
            .background(surfaceDark)
            .drawBehind {
                // card shadow: transparent fill with a faint accent glow shadow layer
                val paint = Paint().asFrameworkPaint().apply {
                    isAntiAlias = true
                    // Transparent fill, so the rect adds no color of its own over the surface.
                    color = Color.Transparent.toArgb()
                    // Radius 12 is in raw pixels, not dp; zero offsets center the glow around the
                    // edge.
                    setShadowLayer(12f, 0f, 0f, brandAccent.copy(alpha = 0.05f).toArgb())
                }
                // Native canvas is used because the paint carries a shadow layer; 28.dp is
                // converted to pixels to match the clip corners.
                drawContext.canvas.nativeCanvas.drawRoundRect(
                    0f, 0f, size.width, size.height, 28.dp.toPx(), 28.dp.toPx(), paint,
                )
            }
            .padding(16.dp),
        content = content,
    )
}
