/*
 * Builds rounded rectangles whose corners ease from each straight edge into a circular arc.
 * corner() splits one corner into Bezier lengths plus an arc that fit a length budget. path()
 * reuses those numbers at all four corners, walking clockwise.
 */
package ru.valvotra.vpn.ui.compose.island

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal object Squircle {

    /**
     * With xi = 0 every Bezier piece is zero and each corner is a plain quarter arc.
     */
    const val SMOOTHING = 0.6

    // Радиус: h/2 до капсулы (h = 40), дальше растёт мягко: 20 + 0.25·(h − 40).
    fun islR(h: Double): Double =
        minOf(h / 2, 20 + maxOf(0.0, h - 40) * 0.25)

    // Параметры одного сглаженного угла; sweep и alpha — в градусах.
    class Corner(
        val a: Double, val b: Double, val c: Double,
        val d: Double, val p: Double,
        val arcLen: Double, val r: Double,
        val sweep: Double, val alpha: Double,
    )

    /**
     * Lengths run along one side from where smoothing starts, and p is that whole span. The
     * examples below use r = 20 and xi = 0.6.
     */
    fun corner(r: Double, budget: Double, xi: Double = SMOOTHING): Corner {
        val extent = r * (1 + xi)
        val sweep = 90 * (1 - xi)
        // The factor converts degrees to radians. arcLen is the arc's span along each axis,
        // because its chord lies at 45 degrees; r = 20 gives about 8.74.
        val chordHalf = sin(sweep / 2 * 0.017453292519943295) * r
        val arcLen = sqrt(2.0) * chordHalf
        val alpha = (90 - sweep) / 2
        // Since alpha equals 45·xi, the tail ends with slope tan(alpha), matching the arc's
        // tangent. With r = 20, tail ≈ 4.28 and inset ≈ 2.18.
        val tail = r * tan(alpha / 2 * 0.017453292519943295) *
            cos(45 * xi * 0.017453292519943295)
        val inset = tail * tan(45 * xi * 0.017453292519943295)
        // The pieces satisfy a + b + c + d + arcLen = p. With r = 20 this is 11.2 + 5.6 + 4.28 +
        // 2.18 + 8.74 = 32.
        val shoulder = (extent - arcLen - tail - inset) / 3
        var handle = 2 * shoulder
        var sh = shoulder
        var ext = extent
        // When clamped, the pieces sum to budget instead. For budget 24 the remainder is 8.8, the
        // shoulder stays 5.6 and the handle drops to 3.2.
        if (ext > budget) {
            // Угол не влезает в бюджет — урезаем b и p, a забирает остаток бюджета.
            sh = minOf(shoulder, budget - inset - arcLen - tail - (budget - inset - arcLen - tail) / 6)
            ext = minOf(extent, budget)
            handle = budget - inset - arcLen - tail - sh
        }
        return Corner(handle, sh, tail, inset, ext, arcLen, r, sweep, alpha)
    }

    /** Контур по часовой стрелке, начиная с верхней стороны; path сбрасывается и переиспользуется. */
    fun path(path: Path, x: Double, y: Double, w: Double, h: Double, r0: Double): Path {
        path.reset()
        val r = max(0.0, minOf(r0, h / 2, w / 2))
        if (r < 0.5) {
            path.moveTo(x.toFloat(), y.toFloat())
            path.relativeLineTo(w.toFloat(), 0f)
            path.relativeLineTo(0f, h.toFloat())
            path.relativeLineTo(-w.toFloat(), 0f)
            path.close()
            return path
        }
        // Because p is at most half the shorter side, smoothing zones of neighbouring corners can
        // meet but never overlap.
        val c = corner(r, minOf(w, h) / 2)
        val hd = c.a.toFloat(); val sh = c.b.toFloat()
        val tl = c.c.toFloat(); val ins = c.d.toFloat()
        val ext = c.p.toFloat()
        val left = x.toFloat(); val top = y.toFloat()
        val sweep = c.sweep.toFloat(); val alpha = c.alpha.toFloat()
        val right = w.toFloat() + left
        val bottom = h.toFloat() + top
        val size = 2f * r.toFloat()
        // Каждый угол: кубика к дуге, дуга, кубика от дуги.
        path.moveTo(right - ext, top)
        path.relativeCubicTo(hd, 0f, hd + sh, 0f, hd + sh + tl, ins)
        // Start angles step by 90 per corner, and alpha centres each arc in its quadrant: 297 to
        // 333 degrees here. Passing false joins the arc to the curve before it.
        path.arcTo(Rect(right - size, top, right, top + size), alpha + 270f, sweep, false)
        path.relativeCubicTo(ins, tl, ins, sh + tl, ins, hd + sh + tl)
        path.lineTo(right, bottom - ext)
        path.relativeCubicTo(0f, hd, 0f, hd + sh, -ins, hd + sh + tl)
        path.arcTo(Rect(right - size, bottom - size, right, bottom), alpha, sweep, false)
        path.relativeCubicTo(-tl, ins, -(sh + tl), ins, -(hd + sh + tl), ins)
        path.lineTo(left + ext, bottom)
        path.relativeCubicTo(-hd, 0f, -(hd + sh), 0f, -(hd + sh + tl), -ins)
        path.arcTo(Rect(left, bottom - size, left + size, bottom), alpha + 90f, sweep, false)
        path.relativeCubicTo(-ins, -tl, -ins, -(sh + tl), -ins, -(hd + sh + tl))
        path.lineTo(left, ext + top)
        path.relativeCubicTo(0f, -hd, 0f, -(hd + sh), ins, -(hd + sh + tl))
        path.arcTo(Rect(left, top, left + size, top + size), alpha + 180f, sweep, false)
        path.relativeCubicTo(tl, -ins, tl + sh, -ins, hd + sh + tl, -ins)
        path.close()
        return path
    }
}
