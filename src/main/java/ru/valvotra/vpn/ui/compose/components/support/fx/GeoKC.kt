package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/**
 * GeoKC — контур сердца постоянной толщины [cw] и подводящая линия [lead]
 * от точки [e] за левым краем до начала контура [b].
 */
class GeoKC(l: Lay3) {
    val tr: EdgeT = EdgeT(l.w * 0.3, 0.8 * l.h, 0.0, 1.1 * l.s0)
    val cx: Double = tr.g2sX(57.0, 50.0)
    val cy: Double = tr.g2sY(57.0, 50.0)
    val hw: Double = 32 * tr.s
    val cw: Double = l.s0 * 1.5

    val st: StrokeT

    /** Начальная точка контура. */
    val b: DoubleArray

    /** Начало подводящей линии. */
    val e: DoubleArray

    /** Подводящая линия из [e] в [b] двумя квадратичными кривыми. */
    val lead: List<DoubleArray>
    val fill: Path

    init {
        // The sweep is one full turn starting at PI, so pts[0] is the contour start b.
        val pts = heartPts(cx, cy, hw, PI, 3 * PI, 1.0, 240)
        st = mkStroke(
            pts,
            { u, v -> max(0.2, min(1.0, v * (1 - gss(u, 0.0, 0.05) * 0.6 - gss(u, 1.0, 0.06) * 0.6))) },
            { _, _ -> cw },
            1.0,
        )
        st.w0 = cw
        b = pts[0]
        // x = -8 starts the lead just outside the left edge.
        e = doubleArrayOf(-8.0, tr.y - l.s0 * 1.5)
        val mid = doubleArrayOf(b[0] - l.w * 0.05, tr.y + l.s0 * 0.6)
        lead = quadPts(e, doubleArrayOf(lerpD(e[0], mid[0], 0.5), tr.y + 3 * l.s0), mid, 16) +
            quadPts(mid, doubleArrayOf(b[0], mid[1]), b, 10).drop(1)
        // The fill is sampled coarser (141 points) than the stroke (241).
        fill = polyPath(heartPts(cx, cy, hw, PI, 3 * PI, 1.0, 140))
    }
}
