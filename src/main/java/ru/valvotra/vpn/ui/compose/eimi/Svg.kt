package ru.valvotra.vpn.ui.compose.eimi

import android.graphics.Matrix
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.max

/** Helpers for building SVG-like paths, colors, gradients and strokes. */
object Svg {
    fun path(d: String): Path = PathParser().parsePathString(d).toPath()

    /** Hex color with or without a leading '#'. */
    fun rgb(hex: String, alpha: Float = 1f): Color {
        // Non-hex text throws. Only the low 24 bits are used, so an alpha byte in the string is
        // dropped. Example: "#FF8000" gives 255, 128, 0.
        val v = hex.removePrefix("#").toLong(16)
        return Color(
            ((v shr 16) and 0xffL).toInt(),
            ((v shr 8) and 0xffL).toInt(),
            (v and 0xffL).toInt(),
        ).copy(alpha = alpha)
    }

    /** ARGB int → Compose Color with the given alpha. */
    fun argb(argb: Int, alpha: Float = 1f): Color = Color(argb).copy(alpha = alpha)

    /** Linear gradient; x1..y2 are fractions of bb. */
    fun linear(bb: Rect, x1: Float, y1: Float, x2: Float, y2: Float, vararg stops: Pair<Float, Color>) =
        Brush.linearGradient(
            colorStops = *stops,
            start = Offset(bb.left + bb.width * x1, bb.top + bb.height * y1),
            end = Offset(bb.left + bb.width * x2, bb.top + bb.height * y2),
        )

    /** Radial gradient in bb fractions; r scales with bb width horizontally and bb height vertically. */
    fun radial(bb: Rect, cx: Float, cy: Float, r: Float, vararg stops: Pair<Float, Color>): Brush =
        EllipticalRadial(
            center = Offset(bb.left + cx * bb.width, bb.top + cy * bb.height),
            rx = max(1e-3f, bb.width * r),
            ry = max(1e-3f, r * bb.height),
            colors = stops.map { it.second },
            stops = stops.map { it.first },
        )

    /** Radial gradient with center and radii in pixels. */
    fun radialAt(cx: Float, cy: Float, rx: Float, ry: Float, vararg stops: Pair<Float, Color>): Brush =
        EllipticalRadial(
            center = Offset(cx, cy),
            rx = max(1e-3f, rx),
            ry = max(1e-3f, ry),
            colors = stops.map { it.second },
            stops = stops.map { it.first },
        )

    /** Dash pattern with the start offset normalized into [0, on + off). */
    fun dash(on: Float, off: Float, start: Float): PathEffect {
        // The floor prevents a modulo by zero when on + off is 0.
        val gap = max(1e-3f, on + off)
        // Double modulo maps negative starts into range: start -3, gap 10 gives 7.
        val p = ((start % gap) + gap) % gap
        // Example: p 3, gap 10 gives phase 7. For p 0, the outer modulo gives 0 instead of 10.
        return PathEffect.dashPathEffect(floatArrayOf(on, off), phase = ((gap - p) % gap + gap) % gap)
    }

    fun stroke(
        width: Float,
        cap: StrokeCap = StrokeCap.Butt,
        join: StrokeJoin = StrokeJoin.Miter,
        dash: PathEffect? = null,
    ): Stroke = Stroke(
        width = width,
        cap = cap,
        join = join,
        pathEffect = dash,
    )

    // Circular radial gradient scaled vertically by ry / rx around the center.
    private class EllipticalRadial(
        private val center: Offset,
        private val rx: Float,
        private val ry: Float,
        private val colors: List<Color>,
        private val stops: List<Float>,
    ) : ShaderBrush() {
        // size is ignored because the center and radii are already in pixels.
        override fun createShader(size: Size): Shader {
            val shader = RadialGradientShader(center, rx, colors, stops, TileMode.Clamp)
            if (rx != ry) {
                val m = Matrix()
                // Scaling y by ry/rx around the center turns the circle into an ellipse. Example:
                // rx 100, ry 50 gives a scale of 0.5.
                m.setScale(1f, ry / rx, center.x, center.y)
                shader.setLocalMatrix(m)
            }
            return shader
        }
    }
}
