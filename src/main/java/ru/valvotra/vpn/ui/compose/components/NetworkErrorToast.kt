/*
 * Shows a floating card near the top of the screen with a two-line no-connection message that
 * slides down from above and fades in when `visible` turns true, and reverses when it turns false.
 * NetworkErrorToast owns the layout and the animation, and calls createWifiOffIcon for the
 * crossed-out signal glyph drawn in a round badge at the left. The toast keeps no state of its
 * own: the caller alone decides when it shows, and AnimatedVisibility keeps the card composed
 * until the exit animation ends.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NetworkErrorToast(visible: Boolean, modifier: Modifier = Modifier) {
    // Fade and slide need separate specs because an animation spec is typed by the value it
    // animates (Float for alpha, IntOffset for position). Both use the same 500 ms duration and
    // curve so the two motions stay in step; the curve moves fast at first and settles slowly.
    val transition = androidx.compose.animation.core.tween<Float>(500, easing = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f))
    val transitionInt = androidx.compose.animation.core.tween<androidx.compose.ui.unit.IntOffset>(500, easing = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f))

    // The slide lambdas must return whole pixels, so density is needed to turn dp into px.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Negative offset: the toast slides in from and out to above its position
    val slideDistancePx = -density.run { 120.dp.roundToPx() }

    // The lambda ignores the measured height it is given and uses the fixed distance, so enter and
    // exit travel the same path whatever the card's size.
    val enterTransition = slideInVertically(transitionInt) { slideDistancePx } + fadeIn(transition)
    val exitTransition = slideOutVertically(transitionInt) { slideDistancePx } + fadeOut(transition)

    // Padding is applied before widthIn, so the 400 dp cap applies inside the margins: the whole
    // area can be up to 448 dp wide.
    AnimatedVisibility(
        visible = visible,
        enter = enterTransition,
        exit = exitTransition,
        modifier = modifier
            .padding(top = 60.dp)
            .padding(horizontal = 24.dp)
            .widthIn(max = 400.dp)
    ) {
        // The 0.95 alpha lets a little of the screen behind show through the card.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF131619).copy(alpha = 0.95f),
            border = BorderStroke(1.dp, Color(0xFF2C3136)),
            shadowElevation = 20.dp,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // remember inside the helper caches the vector at this call site, so
                // recompositions reuse the built icon instead of rebuilding its paths.
                val wifiOffIcon = createWifiOffIcon()


                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(Color(0xFF322014), androidx.compose.foundation.shape.CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = wifiOffIcon,
                        contentDescription = null,
                        tint = Color(0xFFFFB65E),
                        modifier = Modifier.size(24.dp)
                    )
                }

                // weight(1f) gives the text column all the row width left after the 40 dp badge,
                // so long text wraps instead of pushing the badge out.
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f)
                ) {
                    Text(
                        text = "Нет подключения к сети",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFFFFFFFF)
                        )
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Проверьте интернет-соединение и попробуйте снова",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFFA4AAB2)
                        )
                    )
                }
            }
        }
    }
}

/**
 * Must be called from composition because it uses remember with no keys. The vector is built on
 * first composition and kept for as long as that call site stays in composition. iconColor is
 * recomputed on each recomposition, but only the first value ends up in the vector. The paths are
 * drawn in a 24 × 24 viewport.
 */
@Composable
fun createWifiOffIcon(): ImageVector {
    val iconColor = SolidColor(Color(0xFFEF4444))
    return remember {
        val builder = ImageVector.Builder(
            name = "WifiOff",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        )
        // The diagonal stroke from corner to corner that crosses out the signal arcs.
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(2f, 2f), PathNode.LineTo(22f, 22f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // A radius-5 arc from (8.5, 16.5) to (15.5, 16.5), the innermost signal ring.
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(8.5f, 16.5f), PathNode.RelativeArcTo(5f, 5f, 0f, false, true, 7f, 0f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // This path and the three after it draw the outer rings as separate pieces, each ending
        // short of the diagonal.
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(2f, 8.82f), PathNode.RelativeArcTo(15f, 15f, 0f, false, true, 4.17f, -2.65f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(10.66f, 5f), PathNode.RelativeCurveTo(4.01f, -0.36f, 8.14f, 0.9f, 11.34f, 3.76f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(16.85f, 11.25f), PathNode.RelativeArcTo(10f, 10f, 0f, false, true, 2.22f, 1.68f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(5f, 13f), PathNode.RelativeArcTo(10f, 10f, 0f, false, true, 5.24f, -2.76f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // A 0.01-long segment with round caps shows as a dot about 2 units across, the stroke
        // width, at (12, 20).
        builder.addPath(
            pathData = listOf(PathNode.MoveTo(12f, 20f), PathNode.RelativeLineTo(0.01f, 0f)),
            stroke = iconColor,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // Produces the finished vector that remember hands back on later recompositions.
        builder.build()
    }
}
