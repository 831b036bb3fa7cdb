/*
 * Builds stroked outline icons as vector images, all through one private builder that fixes a 24
 * by 24 viewport and a white two-unit stroke with round caps and joins. Each icon is one path made
 * from absolute and relative drawing commands.
 */
package ru.valvotra.vpn.ui.compose.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Lucide outline icons (24×24, 2 px round stroke) drawn as vectors.
 */
object LucideIcons {
    /**
     * The path lambda runs on a fresh PathBuilder and only its nodes are kept; default size and
     * viewport match, so one path unit is one dp.
     */
    private fun icon(name: String, path: PathBuilder.() -> Unit): ImageVector = ImageVector.Builder(
        name = name, defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply(path).nodes,
        stroke = SolidColor(Color.White), strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).build()

    val Shield: ImageVector = icon("Shield") {
        moveTo(20f, 13f)
        curveTo(20f, 18f, 16.5f, 20.5f, 12.34f, 21.95f)
        // Relative arcs take radii, rotation, large-arc flag and sweep flag, then the end point as
        // an offset from the current point, as in SVG.
        arcToRelative(1f, 1f, 0f, false, true, -0.67f, -0.01f)
        curveTo(7.5f, 20.5f, 4f, 18f, 4f, 13f)
        verticalLineTo(6f)
        arcToRelative(1f, 1f, 0f, false, true, 1f, -1f)
        curveToRelative(2f, 0f, 4.5f, -1.2f, 6.24f, -2.72f)
        arcToRelative(1.17f, 1.17f, 0f, false, true, 1.52f, 0f)
        curveTo(14.51f, 3.81f, 17f, 5f, 19f, 5f)
        arcToRelative(1f, 1f, 0f, false, true, 1f, 1f)
        close()
    }

    val LockKeyhole: ImageVector = icon("LockKeyhole") {
        // Замочная скважина: круг r=1 в (12,16).
        moveTo(13f, 16f)
        // The first arc goes from (13,16) to (11,16) and the second returns to (13,16), closing a
        // full circle of radius 1.
        arcToRelative(1f, 1f, 0f, true, true, -2f, 0f)
        arcToRelative(1f, 1f, 0f, true, true, 2f, 0f)
        // Корпус 18×12 со скруглением 2.
        moveTo(5f, 10f)
        horizontalLineTo(19f)
        arcToRelative(2f, 2f, 0f, false, true, 2f, 2f)
        verticalLineTo(20f)
        arcToRelative(2f, 2f, 0f, false, true, -2f, 2f)
        horizontalLineTo(5f)
        arcToRelative(2f, 2f, 0f, false, true, -2f, -2f)
        verticalLineTo(12f)
        arcToRelative(2f, 2f, 0f, false, true, 2f, -2f)
        close()
        // Дужка.
        moveTo(7f, 10f)
        verticalLineTo(7f)
        // A radius-5 arc over 10 units draws the half circle from (7,7) to (17,7).
        arcToRelative(5f, 5f, 0f, false, true, 10f, 0f)
        verticalLineTo(10f)
    }
}
