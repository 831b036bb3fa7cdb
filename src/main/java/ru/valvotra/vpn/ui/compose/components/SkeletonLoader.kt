/*
 * Draws a fixed-size placeholder box whose background is a gradient band that sweeps left to right
 * forever. An infinite transition moves an x offset from -300 to 300 over 1500 ms and then jumps
 * back to the start instead of reversing. Because shimmerOffset is read in the composable body,
 * each animated frame recomposes and builds a fresh brush from the current offset. The box is then
 * sized, clipped to the shape and filled with that brush.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.surfaceDark
import ru.valvotra.vpn.ui.compose.theme.surfaceVariantDark

@Composable
fun SkeletonLoader(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp)
) {
    // Remembered across recompositions, so the sweep carries on instead of restarting each time
    // the caller recomposes.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Values are pixels, not dp, so the band covers the same pixel distance on every density.
    // LinearEasing gives a constant 600 px per 1500 ms, which is 0.4 px per ms.
    val shimmerOffset by transition.animateFloat(
        initialValue = -300f,
        targetValue = 300f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "skeletonX"
    )
    // The band is 300 px wide from the offset, e.g. -300..0 at start and 300..600 at end; both
    // ends are surfaceVariantDark, so clamped areas outside look flat.
    val brush = Brush.linearGradient(
        colors = listOf(
            surfaceVariantDark,
            surfaceDark.copy(alpha = 0.5f),
            surfaceVariantDark
        ),
        start = Offset(shimmerOffset, 0f),
        end = Offset(shimmerOffset + 300f, 0f)
    )

    // Clip comes before background, so the brush only paints inside the shape, which is 12 dp
    // rounded corners by default.
    Box(modifier
        .width(width)
        .height(height)
        .clip(shape)
        .background(brush))
}
