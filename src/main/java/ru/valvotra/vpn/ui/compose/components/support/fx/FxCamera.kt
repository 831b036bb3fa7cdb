/*
 * Maps points between figure coordinates, pivoting on (32, 79.5), and screen coordinates. It also
 * sets face and blink fields on an FxPose from the wake time in an Emerge. kindFace and blink
 * write separate fields of p.p, so their order does not matter.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Screen = anchor + offset + (figure - pivot)·s0·ez; the s2g functions undo this by dividing by
 * s0·ez.
 */
internal fun g2sX(l: Lay2, ex: Double, ez: Double, x: Double): Double = l.ax + ex + (x - 32) * l.s0 * ez
internal fun g2sY(l: Lay2, ey: Double, ez: Double, y: Double): Double = l.ay + ey + (y - 79.5) * l.s0 * ez
internal fun s2gX(l: Lay2, ex: Double, ez: Double, x: Double): Double = 32 + (x - l.ax - ex) / (l.s0 * ez)
internal fun s2gY(l: Lay2, ey: Double, ez: Double, y: Double): Double = 79.5 + (y - l.ay - ey) / (l.s0 * ez)

// ── fx-face: facial states ──────────────────────────────────────────────────
/** Facial states driven by keyframes: a short surprise at wake, then happy and cheeks. */
internal fun kindFace(p: FxPose, t: Double, e: Emerge) {
    p.p.surprise = ch(0.0, t, k(e.wake, 0.5, 1.0, 16.0), k(e.wake + 0.2, 0.0, 1.0, 10.0))
    p.p.happy = ch(0.0, t, k(e.wake + 0.12, 0.7, 1.0, 9.0))
    // Cheeks are keyed at the fixed time 0.9, while surprise and happy follow e.wake.
    p.p.cheeks = ch(0.0, t, k(0.9, 1.0, 1.0, 6.0))
}

internal fun blink(p: FxPose, t: Double, e: Emerge, blinks: List<Pair<Double, String>>) {
    val bl = blinksFx(t, blinks)
    // The larger of the wake curve and the scheduled blink wins.
    p.p.blink = kotlin.math.max(eyesOpen(t, e.wake), bl.up)
    p.p.blinkLow = bl.low
    p.p.blinkBrow = bl.brow
    p.p.blinkSq = bl.sq
}

// ── Variants ───────────────────────────────────────────────────────────────
internal val CAM_VARIANTS: List<CamVariant> = listOf(CamK1, CamK2, CamK3, CamA1, CamA2)
