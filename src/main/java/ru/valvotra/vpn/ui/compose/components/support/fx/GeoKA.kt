package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * GeoKA — полный контур сердца одним штрихом с коротким хвостом,
 * продолжающим последнее направление кривой.
 */
class GeoKA(l: Lay3) {
    val hw: Double
    val cx: Double
    val cy: Double

    /** Доля длины штриха, где кончается контур и начинается хвост. */
    val un: Double
    val st: StrokeT

    /** Доля длины штриха в середине контура. */
    val ub: Double

    /** Время штриха в точке [ub]. */
    val tB: Double

    /** Время штриха в точке [un]. */
    val tN: Double
    val fill: Path

    init {
        hw = min(l.w * 0.74, l.h * 0.4)
        cx = l.w * 0.54
        cy = l.h * 0.33
        // There are 301 points (indices 0..300) over a full turn. The scale k slightly enlarges
        // the later half of the turn.
        val pts = heartPts(cx, cy, hw, 0.0, 2 * PI, -1.0, 300) { a, x, y ->
            val k = 1 + ss((a - PI) / PI) * 0.03
            doubleArrayOf(x * k, y * k)
        }
        // Направление кривой в её конце — по ней тянется хвост.
        val end = pts[300]
        // Three steps back smooths the end direction over several segments.
        val prev = pts[297]
        var len = hypot(end[0] - prev[0], end[1] - prev[1])
        // Coincident points would otherwise cause a division by zero.
        if (len == 0.0) {
            len = 1.0
        }
        val dx = (end[0] - prev[0]) / len
        val dy = (end[1] - prev[1]) / len
        val ext = ArrayList(pts)
        // There are 18 tail points out to 0.13·hw along the end direction, bent along the normal
        // by 0.0016·s². With hw = 200 the tail is 26 long and bends by about 1.08.
        for (i in 1..18) {
            val s = i / 18.0 * 0.13 * hw
            ext.add(doubleArrayOf(end[0] + dx * s - dy * 0.0016 * s * s, end[1] + dy * s + 0.0016 * dx * s * s))
        }
        val poly = Poly(ext)
        // un is the arc fraction at pts[300], the last contour point before the tail.
        un = poly.cum[300] / poly.len
        val w0 = l.w * 0.0145
        st = mkStroke(
            ext,
            { u, v -> max(0.12, min(1.0, v * (1 - gss(u, 0.0, 0.04) * 0.75) + ss((u - un) / 0.03) * 0.7)) },
            { u, v ->
                val base = w0 * ((1 - min(1.0, v)).pow(1.3) * 1.25 + 0.16) * (ss(u / 0.025) * 0.65 + 0.35)
                // Past un the width narrows toward the tail tip, with a small wobble of ±8%.
                base * (1 - ss((u - un) / (1 - un)) * 0.96) * (1 + sin(u * 41 + 1.3) * 0.08)
            },
            1.2,
        )
        st.w0 = w0
        // ub sits at pts[150], the midpoint by index.
        ub = poly.cum[150] / poly.len
        tB = timeAtU(st, ub)
        tN = timeAtU(st, un)
        // The fill uses pts without the tail.
        fill = polyPath(pts)
    }
}
