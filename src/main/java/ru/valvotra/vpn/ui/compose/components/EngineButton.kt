/*
 * Draws a circular connect button on a Canvas whose look follows the given VpnState and forwards
 * taps to onClick. One infinite transition drives three animated floats: a slow spin for the
 * striped turbine ring, and an alpha and scale pulse that the power icon uses only while
 * connecting. The button size comes from the parent's constraints. The canvas then paints layered
 * circles from the outside in: glow, shadow, chassis, rotating turbine, inner plate and icon, with
 * extra green glows only when connected.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.data.repository.VpnState
import kotlin.math.min

@Composable
fun EngineButton(
    state: VpnState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val infiniteTransition = rememberInfiniteTransition(label = "engine")

    // One full turn every 30000 ms, restarting at 0, so the sweep gradient spins without stopping.
    val turbineRotation by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(30000, easing = LinearEasing), RepeatMode.Restart),
        label = "turbine_rotation"
    )
    // Reverse mode makes alpha go 1 to 0.4 and back over 3 seconds; pulseScale uses the same
    // timing, so both pulse in step.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 0.4f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse_alpha"
    )
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse_scale"
    )

    val isConnected = state == VpnState.CONNECTED
    val isConnecting = state == VpnState.CONNECTING

    // Applied through graphicsLayer, so the connected state enlarges the drawing without changing
    // the layout size.
    val scale = if (isConnected) 1.02f else 1f

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        val buttonSize = with(density) {
            // Takes 42% of the smaller side, clamped to 234..312 dp. For example, a 400 by 800 dp
            // space gives 168 dp, which is raised to 234 dp, and a 1000 dp square gives 420 dp,
            // which is capped at 312 dp.
            val targetSize = min(constraints.maxWidth, constraints.maxHeight).toDp() * 0.42f
            targetSize.coerceIn(234.dp, 312.dp)
        }

        val interactionSource = remember { MutableInteractionSource() }

        Canvas(
            modifier = Modifier
                .size(buttonSize)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
        ) {
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = size.minDimension / 2f
            
            val bezelWidth = 16.dp.toPx()
            val grillWidth = 26.dp.toPx()
            // Ring widths are cut from the outer radius; a 234 dp button gives radius 117, turbine
            // 101 and inner plate 75 dp.
            val turbineRadius = radius - bezelWidth
            val innerRadius = turbineRadius - grillWidth

            if (isConnected) {
                // The gradient fades to transparent at radius + 30 dp, so the outer 20 dp of this
                // circle adds no colour.
                drawCircle(brush = Brush.radialGradient(colors = listOf(Color(0x6600FFA3.toInt()), Color(0x3300FFA3.toInt()), Color.Transparent), center = center, radius = radius + 30.dp.toPx()), radius = radius + 50.dp.toPx(), center = center)
            }
            // Drawn before the chassis and shifted 15 dp down, so only its lower edge shows as a
            // drop shadow.
            drawCircle(color = Color.Black.copy(alpha = 0.9f), radius = radius + 4.dp.toPx(), center = center + Offset(0f, 15.dp.toPx()))

            val chassisGradient = listOf(Color(0xFF1F2723), Color(0xFF0A120E))
            drawCircle(brush = Brush.linearGradient(colors = chassisGradient, start = Offset(center.x - radius * 0.5f, center.y - radius * 0.7f), end = Offset(center.x + radius * 0.5f, center.y + radius * 0.7f)), radius = radius, center = center)
            // The stroke's gradient fades out within 4 dp of the top, so the thin highlight
            // appears only along the upper rim.
            drawCircle(brush = Brush.linearGradient(colors = listOf(Color.White.copy(alpha = 0.05f), Color.Transparent), start = Offset(center.x, center.y - radius), end = Offset(center.x, center.y - radius + 4.dp.toPx())), radius = radius, center = center, style = Stroke(width = 1.dp.toPx()))

            // This builds 37 alternating colours that begin and end with the same shade, so the
            // sweep has no visible seam where 360 degrees meets 0.
            val turbineColors = mutableListOf<Color>()
            repeat(18) {
                turbineColors.add(Color(0xFF050A08))
                turbineColors.add(Color(0xFF0A140F))
            }
            turbineColors.add(Color(0xFF050A08))

            // There are 37 stops, at 0, 1/36, and so on up to 35/36, then 1. This count must equal
            // the colour count, because zip drops any extra entries.
            val turbinePositions = mutableListOf<Float>()
            repeat(36) { turbinePositions.add(it / 36f) }
            turbinePositions.add(1f)

            // The rotation pivots on the centre, so the circle stays in place while only its
            // stripes appear to turn.
            withTransform({ rotate(degrees = turbineRotation, pivot = center) }) {
                val colorStops = turbineColors.zip(turbinePositions) { color, offset -> offset to color }.toTypedArray()
                drawCircle(brush = Brush.sweepGradient(*colorStops, center = center), radius = turbineRadius, center = center)
            }

            drawCircle(color = Color.White.copy(alpha = 0.03f), radius = turbineRadius, center = center, style = Stroke(width = 1.dp.toPx()))

            if (isConnected) {
                // Two green overlays are drawn: one over the turbine area and one across the whole
                // face.
                drawCircle(brush = Brush.radialGradient(colors = listOf(Color(0x2600FFA3), Color.Transparent), center = center, radius = turbineRadius * 0.7f), radius = turbineRadius, center = center)
            }
            if (isConnected) {
                drawCircle(brush = Brush.radialGradient(colors = listOf(Color(0x1A00FFA3), Color.Transparent), center = center, radius = radius * 0.8f), radius = radius, center = center)
            }

            val powerGradientExtent = innerRadius * 0.7f
            // The gradient runs along the diagonal from -0.7 to +0.7 of innerRadius around the
            // centre.
            drawCircle(brush = Brush.linearGradient(colors = listOf(Color(0xFF0A120E), Color(0xFF030604)), start = Offset(center.x - powerGradientExtent, center.y - powerGradientExtent), end = Offset(center.x + powerGradientExtent, center.y + powerGradientExtent)), radius = innerRadius, center = center)
            drawCircle(color = Color.White.copy(alpha = 0.05f), radius = innerRadius, center = center, style = Stroke(width = 1.dp.toPx()))

            val iconSize = 23.5f.dp.toPx()
            val strokeWidth = 1.5f.dp.toPx()
            // DISCONNECTED and ERROR share the same grey; only CONNECTING uses the green accent.
            val iconColor = when (state) { VpnState.DISCONNECTED -> Color(0xFF52525B); VpnState.CONNECTED -> Color.White; VpnState.CONNECTING -> Color(0xFF00FFA3); VpnState.ERROR -> Color(0xFF52525B) }
            val alpha = if (isConnecting) pulseAlpha else 1f
            // This shadows the outer scale and affects only the icon geometry; the outer value is
            // still applied by graphicsLayer.
            val scale = if (isConnecting) pulseScale else 1f

            // The stem runs from 0.7 to 0.1 icon sizes above the centre, and both ends shrink
            // toward the centre as the pulse scale drops.
            drawLine(color = iconColor.copy(alpha = alpha), start = Offset(center.x, center.y - iconSize * 0.7f * scale), end = Offset(center.x, center.y - iconSize * 0.1f * scale), strokeWidth = strokeWidth, cap = StrokeCap.Round)
            val arcSize = iconSize * 0.52f * scale
            val rect = Rect(center.x - arcSize, center.y - arcSize, center.x + arcSize, center.y + arcSize)
            // The arc starts at -240 degrees and sweeps 300, leaving a 60 degree gap in the ring.
            drawPath(path = Path().apply { addArc(rect, -240f, 300f) }, color = iconColor.copy(alpha = alpha), style = Stroke(width = strokeWidth, cap = StrokeCap.Round))

            if (isConnected) {
                // Drawn last, so this soft white bloom lies over the icon. Its gradient fades at
                // 1.5 icon sizes but the circle is cut off at 1.2.
                drawCircle(brush = Brush.radialGradient(colors = listOf(Color.White.copy(alpha = 0.6f), Color.Transparent), center = center, radius = iconSize * 1.5f), radius = iconSize * 1.2f, center = center, blendMode = BlendMode.SrcOver)
            }
        }
    }
}
