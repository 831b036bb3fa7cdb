/*
 * Builds a heart from two half strokes, each sampled over angles 0 to π with opposite direction
 * arguments, the right one 2.5% wider in x, plus a fill polygon through both halves and vertical
 * bounds.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * GeoKB — сердце из двух половин-штрихов (левая и правая дольки),
 * заливка — по обеим половинам.
 */
class GeoKB(l: Lay3) {
    val tr: EdgeT = EdgeT(l.w * 0.5, l.h * 0.8, 0.0, l.s0 * 1.25)
    val cx: Double = tr.g2sX(32.0, 52.0)
    val cy: Double = tr.g2sY(32.0, 52.0)
    val hw: Double = 42 * tr.s
    /**
     * Scales the 32-unit reference half-width to screen units; top and bot use it.
     */
    val k: Double = hw / 32

    val sL: StrokeT
    val sR: StrokeT
    val fill: Path
    val top: Double
    val bot: Double

    init {
        fun mk(w0: Double, dir: Double, phase: Double, sx: Double): StrokeT {
            val t = mkStroke(
                heartPts(cx, cy, hw, 0.0, PI, dir, 160) { _, x, y -> doubleArrayOf(x * sx, y) },
                { u, v -> max(0.15, min(1.0, v * (1 - gss(u, 0.0, 0.06) * 0.6))) },
                { u, v ->
                    w0 * ((1 - min(1.0, v)).pow(1.3) * 1.2 + 0.18) * (ss(u / 0.04) * 0.65 + 0.35) *
                        (1 + sin(u * 29 + phase) * 0.08)
                },
                0.85,
            )
            t.w0 = w0
            return t
        }

        val w0 = l.w * 0.016
        sL = mk(w0, -1.0, 2.0, 1.0)
        sR = mk(w0, 1.0, 0.4, 1.025)
        // Reversing the right points joins the end of the left half to the end of the right half
        // in one outline.
        fill = polyPath(sL.pts + sR.pts.reversed())
        top = cy - k * 14.5
        bot = cy + k * 14.5
    }
}
