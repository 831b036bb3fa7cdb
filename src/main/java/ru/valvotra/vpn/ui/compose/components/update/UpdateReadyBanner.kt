/*
 * Shows an animated card announcing that a downloaded update is ready: it slides down from above
 * and fades in when `visible` turns true, and reverses when it turns false. The caller owns the
 * visibility state and gets taps through `onInstall`. Both the whole card and its inner install
 * button call it. `UpdateReadyBanner` builds the animation specs, the layout and the accessibility
 * text. `createDownloadIcon` builds a tray-and-arrow vector once per color, and the banner draws
 * it twice, a blurred copy under a sharp one, to make a glow.
 */
package ru.valvotra.vpn.ui.compose.components.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.brand

@Composable
fun UpdateReadyBanner(
    version: String,
    visible: Boolean,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ease-out curve shared by the enter and exit animations
    val spring = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }
    // The fade and the slide both run 500 ms on the same curve, so they finish together. Neither
    // spec depends on the inputs, so `remember` keeps one instance across recompositions.
    val fadeSpec = remember { tween<Float>(500, easing = spring) }
    // This needs its own spec because the slide animates an `IntOffset`, while the fade animates a
    // `Float`.
    val slideSpec = remember { tween<IntOffset>(500, easing = spring) }

    // Slide distance in pixels, recomputed when the density changes
    val density = LocalDensity.current
    // The value is negative because the slide lambdas return a y offset, and -120dp puts the
    // banner above its resting place. It therefore enters moving down and leaves moving up. At a
    // density of 2.0 the offset is -240 px.
    val offscreen = remember(density) { -with(density) { 120.dp.roundToPx() } }

    // A blank version (empty or whitespace only) falls back to the generic sentence, so no empty
    // gap appears where the version would go. A version such as "2.1" gets the versioned sentence
    // instead.
    val subtitle = if (version.isBlank()) "Новая версия готова к установке" else "Версия $version готова к установке"

    // The lambda ignores the measured height it is given and returns the fixed `offscreen`, so the
    // travel distance is the same however tall the banner is. The `+` runs the slide and the fade
    // at the same time.
    val enter = slideInVertically(slideSpec) { offscreen } + fadeIn(fadeSpec)
    val exit = slideOutVertically(slideSpec) { offscreen } + fadeOut(fadeSpec)

    // The padding is applied before `widthIn`, so the 400dp cap limits the content inside the 24dp
    // side margins, not the margins themselves.
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
        modifier = modifier
            .padding(top = 60.dp)
            .padding(horizontal = 24.dp)
            .widthIn(max = 400.dp),
    ) {
        // The glow layer uses `matchParentSize`, so it takes the card's size without taking part
        // in measuring it. Because it is declared first, it is drawn beneath the card.
        Box {
            // Soft glow behind the card
            Box(
                Modifier
                    .matchParentSize()
                    .blur(20.dp)
                    .background(
                        brand.copy(alpha = 0.08f),
                        RoundedCornerShape(20.dp),
                    ),
            )

            // Actual card
            Box(
                Modifier
                    .shadow(40.dp, RoundedCornerShape(20.dp), ambientColor = Color.Black, spotColor = Color.Black.copy(alpha = 0.8f))
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF08140E), RoundedCornerShape(20.dp))
                    .border(1.dp, Color(0xFF122E23), RoundedCornerShape(20.dp))
                    .clickable(
                        onClickLabel = "Установить обновление",
                        onClick = { onInstall() },
                    )
                    .semantics {
                        // This joins the heading and the subtitle into one announcement, so a
                        // screen reader hears the version together with the title.
                        contentDescription = "Обновление скачано. $subtitle"
                    }
                    .padding(14.dp),
            ) {
                // The icon is a fixed 40dp, the text column takes all remaining width through
                // `weight(1f)`, and the button wraps its label. `spacedBy` puts 14dp between each
                // pair of items.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon blob
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(brand.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                            .border(1.dp, brand.copy(alpha = 0.2f), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The vector is cached inside createDownloadIcon
                        val downloadIcon = createDownloadIcon(brand)
                        // A blurred copy underneath the icon gives it a glow
                        Box {
                            // The blurred, lower-alpha copy is drawn first in the same `Box`, so
                            // it spreads out behind the sharp copy that follows. Both copies are
                            // decorative, hence the null descriptions.
                            Icon(
                                imageVector = downloadIcon,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(18.dp)
                                    .blur(8.dp),
                                tint = brand.copy(alpha = 0.8f)
                            )
                            Icon(
                                imageVector = downloadIcon,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = brand,
                            )
                        }
                    }

                    // Text content
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(1f),
                    ) {
                        // The heading is kept to one line and ellipsized so a narrow card never
                        // wraps it. The subtitle below may take two lines.
                        Text(
                            text = "Обновление скачано",
                            color = Color(0xFFFFFFFF),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(bottom = 2.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = subtitle,
                            color = Color(0xFF6EE7B7).copy(alpha = 0.8f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 13.sp,
                            maxLines = 2,
                        )
                    }

                    // Install button
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(brand.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                            .border(1.dp, brand.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                            .clickable(
                                onClickLabel = "Установить",
                                onClick = { onInstall() },
                            )
                            .semantics { role = Role.Button }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        // The button's `clickable` is nested inside the card's `clickable`, so the
                        // inner one handles taps on the button. Both call `onInstall`, so the
                        // result is the same wherever the user taps.
                        Text(
                            text = "УСТАНОВИТЬ",
                            color = brand,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The result is remembered and keyed on `color`, so the vector is rebuilt only when the color
 * changes. The `SolidColor` on the next line is created on every call but is only used when that
 * rebuild happens.
 */
@Composable
private fun createDownloadIcon(color: Color): ImageVector {
    val solidColor = SolidColor(color)
    return remember(color) {
        ImageVector.Builder(
            name = "Download",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // This path is the tray, an open U shape. From (21,15) it goes down to (21,19), arcs
            // to (19,21), runs left to (5,21), arcs to (3,19) and rises back to (3,15). Its edges
            // span x 3 to 21.
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(21f, 15f),
                    PathNode.RelativeVerticalTo(4f),
                    PathNode.RelativeArcTo(2f, 2f, 0f, false, true, -2f, 2f),
                    PathNode.RelativeHorizontalTo(-14f),
                    PathNode.RelativeArcTo(2f, 2f, 0f, false, true, -2f, -2f),
                    PathNode.RelativeVerticalTo(-4f),
                ),
                stroke = solidColor,
                strokeLineWidth = 2f,
                strokeLineCap = androidx.compose.ui.graphics.StrokeCap.Round,
                strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
            // This is the arrowhead chevron, from (7,10) through (12,15) to (17,10). Its tip meets
            // the lower end of the shaft.
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(7f, 10f),
                    PathNode.RelativeLineTo(5f, 5f),
                    PathNode.RelativeLineTo(5f, -5f),
                ),
                stroke = solidColor,
                strokeLineWidth = 2f,
                strokeLineCap = androidx.compose.ui.graphics.StrokeCap.Round,
                strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
            // This is the vertical shaft, from (12,15) up to (12,3). Like the other two paths it
            // is stroked only, with round caps and round joins.
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(12f, 15f),
                    PathNode.LineTo(12f, 3f),
                ),
                stroke = solidColor,
                strokeLineWidth = 2f,
                strokeLineCap = androidx.compose.ui.graphics.StrokeCap.Round,
                strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
        }.build()
    }
}
