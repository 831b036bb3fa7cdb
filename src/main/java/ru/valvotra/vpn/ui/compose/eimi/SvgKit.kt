/*
 * Extension functions on DrawScope that take SVG-style arguments (a center and radius, a corner
 * with width and height, or two endpoints), build the Offset, Size, CornerRadius and Stroke values
 * that Compose draw calls expect, and draw at once. They keep no state, so they can be called in
 * any order, and later draws paint over earlier ones in the same scope.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Thin convenience wrappers around [DrawScope] so SVG-style geometry can be drawn with short calls.
 */
fun DrawScope.fill(path: Path, color: Color, alpha: Float = 1f) {
    drawPath(path, color, alpha = alpha)
}

/**
 * Same as the Color overload, but takes a Brush so a gradient can fill the path.
 */
fun DrawScope.fill(path: Path, brush: Brush, alpha: Float = 1f) {
    drawPath(path, brush, alpha = alpha)
}

fun DrawScope.stroke(
    path: Path,
    color: Color,
    width: Float,
    alpha: Float = 1f,
    cap: StrokeCap = StrokeCap.Butt,
    join: StrokeJoin = StrokeJoin.Miter,
    dash: PathEffect? = null,
) {
    // The Butt cap and Miter join defaults match SVG's own stroke defaults; a null dash draws a
    // solid stroke.
    drawPath(path, color, alpha = alpha, style = Stroke(width = width, cap = cap, join = join, pathEffect = dash))
}

fun DrawScope.circle(cx: Float, cy: Float, r: Float, color: Color, alpha: Float = 1f) {
    drawCircle(color, radius = r, center = Offset(cx, cy), alpha = alpha)
}

fun DrawScope.circleStroke(
    cx: Float,
    cy: Float,
    r: Float,
    color: Color,
    width: Float,
    alpha: Float = 1f,
    dash: PathEffect? = null,
) {
    // Cap and join cannot be passed here, so Stroke's defaults apply.
    drawCircle(
        color,
        radius = r,
        center = Offset(cx, cy),
        alpha = alpha,
        style = Stroke(width = width, pathEffect = dash),
    )
}

fun DrawScope.line(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    color: Color,
    width: Float,
    alpha: Float = 1f,
    cap: StrokeCap = StrokeCap.Butt,
) {
    // With a Butt cap the line stops exactly at both endpoints; Round or Square extend each end by
    // half the width.
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = width, alpha = alpha, cap = cap)
}

fun DrawScope.rectFill(x: Float, y: Float, w: Float, h: Float, color: Color, alpha: Float = 1f) {
    drawRect(color, Offset(x, y), Size(w, h), alpha = alpha)
}

fun DrawScope.roundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Color, alpha: Float = 1f) {
    // The single r is used for both the x and y corner radius, so corners are circular.
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r, r), alpha = alpha)
}

fun DrawScope.roundRectStroke(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    r: Float,
    color: Color,
    width: Float,
    alpha: Float = 1f,
) {
    // The stroke is centered on the edge, so half of width falls outside the w by h box.
    drawRoundRect(
        color,
        Offset(x, y),
        Size(w, h),
        CornerRadius(r, r),
        alpha = alpha,
        style = Stroke(width = width),
    )
}

fun DrawScope.ellipse(cx: Float, cy: Float, rx: Float, ry: Float, color: Color, alpha: Float = 1f) {
    // Center and radii become a bounding box: cx=10, cy=20, rx=4, ry=2 gives top-left (6, 18) and
    // size 8 by 4.
    drawOval(color, topLeft = Offset(cx - rx, cy - ry), size = Size(rx * 2f, ry * 2f), alpha = alpha)
}

fun DrawScope.ellipse(cx: Float, cy: Float, rx: Float, ry: Float, brush: Brush, alpha: Float = 1f) {
    drawOval(brush, topLeft = Offset(cx - rx, cy - ry), size = Size(rx * 2f, ry * 2f), alpha = alpha)
}
