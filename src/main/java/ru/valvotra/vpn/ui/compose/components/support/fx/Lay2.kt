package ru.valvotra.vpn.ui.compose.components.support.fx

import ru.valvotra.vpn.ui.compose.eimi.EimiEngine.Pt

import kotlin.math.min

class Lay2(val w: Double, val h: Double, val src: CamSrc, hangX: Double? = null, hangY: Double? = null) {
    companion object {
        // Picks the camera source for the given placement name.
        fun of(w: Double, h: Double, cam: String): Lay2 = Lay2(w, h, when {
            // Any name other than "left" or "none" gets the centered camera source.
            cam == "left" -> CamSrc(24.0, 15.5, 5.2, true)
            cam == "none" -> CamSrc(w / 2, -3.0, 9.0, false)
            else -> CamSrc(w / 2, 15.5, 5.2, true)
        })
    }
    // the drawing unit: the smaller of the width and height shares, over the 52-unit grid
    val s0 = min(0.56 * w, 0.27 * h) / 52
    val ax = w / 2
    val ay = h * 0.66
    /**
     * Hang defaults 15 below the camera point; without a camera y is 10.
     */
    val hang = Pt(hangX ?: src.x, hangY ?: if (src.cam) src.y + 15 else 10.0)
    val t = Pt(ax, ay - 22.0 * s0)
    val a = 14.4 * s0
    val b = s0 * 12.5
    val rH = 9.5
}
