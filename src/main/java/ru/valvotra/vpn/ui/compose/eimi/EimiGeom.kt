/*
 * EimiGeom is a stateless set of pure functions and layout constants that turns pose weights and
 * elapsed time into coordinates, angles and eyelid amounts for a character drawn in a 64‑unit‑wide
 * SVG frame. bodyTy produces the vertical body offset ty, which headGeom, armGeom and armSolve all
 * add to their collar or shoulder heights. armGeom and armSolve share one arm convention, so a
 * hand target solved by armSolve can be fed back into armGeom. Blink timing comes from a BlinkKind
 * picked by name in blinkKind, sampled over time by blinkOne and measured by blinkLen and
 * blinkTotal.
 */
package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Чистая геометрия Eimi. Все углы в градусах, система координат SVG: x вправо, y вниз. */
object EimiGeom {
    // ── геометрия корпуса / рук / шеи ──
    const val HEART_CX = 32.0; const val HEART_CY = 55.2; const val HEART_K = 0.6
    const val COLLAR_Y = 45.6
    val GEAR_X = doubleArrayOf(32.0 - 5.2, 32.0, 32.0 + 5.2)  // 3 зуба на поясе
    const val GEAR_Y = 66.6
    val GEAR_Z = intArrayOf(12 - 4, 12, 12 - 4)
    const val GEAR_M = 0.52
    const val SHOULDER_X = 45.6
    const val SHOULDER_Y = 52.0
    const val UPPER = 5.6
    const val ARM_L = 11.0
    const val FOOT_Y = 79.5

    // ── глаза ──
    const val EYE_X = 8.6
    const val GLASS_R = 5.15
    const val SQ_TAIL = 0.05

    // ── веки ──
    const val LID_A = -10.5
    const val LID_B = 11.5
    const val LID_CA = -3.5; const val LID_CB = 4.5
    const val GAZE_MAX_X = 2.6; const val GAZE_MAX_Y = 2.0
    const val LOW_AMP = 0.55

    // ── брови и моргание ──
    const val BROW_Y = -8.5; const val BROW_LAG = 0.03; const val DOUBLE_GAP = 0.09
    const val LOW_BACK = 1.25

    class Head(val ty: Double, val x: Double, val y: Double, val top: Double,
               val neck: Double, val jointX: Double, val jointY: Double)

    class Brow(val y: Double, val a: Double, val arch: Double)
    class BlinkKind(val close: Double, val hold: Double, val open: Double, val depth: Double)
    class BlinkNow(val up: Double, val low: Double, val brow: Double, val sq: Double) {
        companion object { val NONE = BlinkNow(0.0, 0.0, 0.0, 0.0) }
    }

    class LidCurve(val yE: Double, val yC: Double)

    /**
     * Durations are in the same time unit as tau in blinkOne; depth is the fraction of full
     * closure, so BLINK_HALF shuts the upper lid only to 0.55.
     */
    val BLINK_NORMAL = BlinkKind(0.075, 0.045, 0.16, 1.00)
    val BLINK_SLOW = BlinkKind(0.110, 0.090, 0.26, 1.00)
    val BLINK_HALF = BlinkKind(0.070, 0.030, 0.15, 0.55)
    val BLINK_SECOND = BlinkKind(0.065, 0.020, 0.14, 1.00)

    /** Плечо, локоть и кисть руки; sg — сторона (±1), elbow — сгиб локтя в градусах. */
    fun armGeom(sg: Double, deg: Double, ext: Double, ty: Double, elbow: Double): Arm {
        val r = deg * PI / 180
        val r2 = (deg + elbow) * PI / 180
        /**
         * Forearm length grows linearly with extension: ext 0 gives 5.4, ext 0.5 gives 9.72, ext 1
         * gives 14.04. Negative ext is floored at 0, but values above 1 are not capped here.
         */
        val fore = (1 + max(0.0, ext) * 1.6) * 5.4
        val sy = ty + SHOULDER_Y
        /**
         * Mirrors the shoulder around the centre line x = 32, so sg = 1 gives 45.6 and sg = -1
         * gives 18.4.
         */
        val sx = 32.0 + (SHOULDER_X - 32.0) * sg
        /**
         * Angles are measured from straight down, with sin for x and cos for y. Multiplying x by
         * sg makes a positive angle swing outward on either side.
         */
        val ex = sx + sin(r) * sg * UPPER
        val ey = sy + cos(r) * UPPER
        val hx = sin(r2) * sg * fore + ex
        val hy = cos(r2) * fore + ey
        /**
         * The last two values are the unit direction of the forearm, found by dividing the
         * elbow‑to‑hand vector by its length.
         */
        return Arm(sx, sy, ex, ey, hx, hy, fore + UPPER, (hx - ex) / fore, (hy - ey) / fore)
    }

    /** Обратная задача: угол плеча и вытяжка руки, чтобы кисть попала в (x, y). */
    fun armSolve(sg: Double, x: Double, y: Double, ty: Double): Solve {
        // Mirrors the target into the sg = 1 frame so that one formula serves both arms.
        val dx = (x - (32.0 + (SHOULDER_X - 32.0) * sg)) * sg
        val dy = y - (ty + SHOULDER_Y)
        val L = hypot(dx, dy)
        // atan2(dx, dy) rather than atan2(dy, dx) matches armGeom's down‑is‑zero convention.
        val deg = atan2(dx, dy) * 180 / PI
        // Inverts the forearm formula as if the arm were straight, with no elbow bend. A distance
        // of 15.2 gives ((15.2 − 5.6) / 5.4 − 1) / 1.6 ≈ 0.486. Targets farther away than 19.64
        // are clamped to ext 1 and fall short.
        val ext = ((L - UPPER) / 5.4 - 1) / 1.6
        return Solve(deg, c01(ext))
    }

    private fun c01(x: Double): Double = max(0.0, min(1.0, x))

    /**
     * Because y points down, feet at 0 lowers the body by 4, and lift, hop and bob raise it. Only
     * feet and lift are clamped to 0..1.
     */
    fun bodyTy(feet: Double, lift: Double, hop: Double, crouch: Double, bob: Double): Double =
        (1 - c01(feet)) * 4.0 - c01(lift) * 3.0 - hop + crouch * 2.2 - bob

    fun headGeom(
        ty: Double, neck0: Double, hide: Double, surprise: Double,
        turn: Double, shift: Double, gx: Double, gy: Double,
        lagX: Double, lagY: Double, proud: Double,
    ): Head {
        // Full hide keeps 15% of the neck. Surprise is added on top, so neck can exceed 1,
        // reaching up to 1.18.
        val neck = c01(neck0) * (1 - c01(hide) * 0.85) + c01(surprise) * 0.18
        val x = 32.0 + 4.4 * turn + 0.5 * gx + 0.9 * shift + lagX
        // The head sits 9 to 20 units above the collar. For example, ty 0 with neck 1 puts y at
        // 45.6 − 20 = 25.6, and the returned top is 6.4 higher.
        val y = (ty + COLLAR_Y) - (9 + 11 * neck).toDouble() + 0.3 * gy + lagY - c01(proud) * 1.2
        return Head(
            ty, x, y, y - 6.4, neck,
            32.0 + (x - 32.0) * 0.45 + turn * 1.2 + shift * 0.4,
            (ty + COLLAR_Y) - (4 + 6 * neck).toDouble() + lagY * 0.4,
        )
    }

    /** Положение, наклон и изгиб брови из весов эмоций; sg — сторона (±1). */
    fun browOf(sg: Double, happy: Double, laugh: Double, sad: Double, worry: Double,
               surprise: Double, focus: Double, aha: Double, shy: Double, proud: Double,
               curious: Double, flirt: Double, calm: Double, squint: Double, flirtB: Double): Brow {
        // Curiosity tilts the two brows in opposite directions because g flips sign with the side.
        val g = -sg * curious
        // Negative y raises the brow. Flirt is asymmetric: the sg > 0 brow rises by 2.3, plus 1.2
        // × flirtB, while the other brow drops by 0.7.
        val y = (-1.0 * happy - laugh * 0.7 + sad * 0.7 - 1.5 * worry - 2.6 * surprise + 0.9 * focus
                 - 2.3 * aha - shy * 0.7 + proud * 0.3 + calm * 0.25 + 0.5 * squint
                 + 1.7 * g + (if (sg > 0) -2.3 - flirtB * 1.2 else 0.7) * flirt) * 1.3
        val a = (-5 * happy - 3 * laugh + 15 * sad + 13 * worry - 11 * focus + 2 * aha + 10 * shy
                 - 6 * proud + 2 * calm - 4 * squint + g * 7
                 + (if (sg > 0) -9.0 else -3.0) * flirt) * 1.2
        // The returned arch adds spread, so a neutral face still reports 1.
        val arch = 0.3 * flirt * (if (sg > 0) 1.0 else 0.0)
        val spread = 1 + happy * 0.25 + surprise * 0.30 + 0.20 * aha - 0.25 * focus
        return Brow(y, a, arch + spread)
    }

    /** Кривая века: концы на yE, обе контрольные точки кубической кривой на yC,
     *  так что середина проходит через yM. */
    fun lidCurve(yM: Double, bow: Double): LidCurve {
        val yE = yM - bow
        // A cubic Bézier passes through (yE + 3yC + 3yC + yE) / 8 at its midpoint, and solving
        // that for yC gives this formula. For example, yM 0 with bow 3 gives yE −3 and yC 1.
        return LidCurve(yE, (4 * yM - yE) / 3.0)
    }

    /**
     * Any unrecognised name, including "double", falls back to the normal blink.
     */
    fun blinkKind(kind: String): BlinkKind = when (kind) {
        "slow" -> BLINK_SLOW
        "half" -> BLINK_HALF
        "second" -> BLINK_SECOND
        else -> BLINK_NORMAL
    }

    private fun backOut(t: Double, s: Double = 1.20): Double {
        // The curve runs from 0 at t = 0 to 1 at t = 1 and overshoots on the way, giving 1.025 at
        // t = 0.5. As a result, up briefly goes negative while the lid opens.
        val tt = t - 1; return 1 + (s + 1) * tt.pow(3) + s * tt.pow(2)
    }

    /**
     * The extra 0.25 × open matches the end of the lower‑lid return in blinkOne, which finishes at
     * close + hold + 1.25 × open. For a normal blink this gives 0.32.
     */
    fun blinkLen(k: BlinkKind) = k.close + k.hold + k.open * 1.25

    /** Верхнее веко, нижнее веко, бровь и прищур в момент tau от начала моргания.
     *  `lidSnap` закрывает веко сразу на всю глубину, без сглаживания. */
    fun blinkOne(tau: Double, k: BlinkKind, lidSnap: Boolean = false): BlinkNow {
        if (lidSnap)
            // Snap mode shows full depth across the whole close, hold and open window and zero
            // everywhere else. The lower lid, brow and squint stay at zero throughout.
            return BlinkNow(if (tau >= 0 && tau < k.close + k.hold + k.open) k.depth else 0.0, 0.0, 0.0, 0.0)
        val e1 = k.close; val e2 = k.close + k.hold; val e3 = k.close + k.hold + k.open
        val up = when {
            tau >= 0.0 && tau < e1 -> k.depth * smooth(0.0, 1.0, tau / e1)
            tau >= e1 && tau < e2 -> k.depth
            tau >= e2 && tau < e3 -> k.depth * (1 - backOut(smooth(0.0, 1.0, (tau - e2) / k.open)))
            else -> 0.0
        }
        val up0 = k.depth * LOW_AMP
        val dl = k.open * LOW_BACK
        val low = when {
            // The lower lid eases out so that it reaches its peak exactly when the hold ends, then
            // returns over a period 25% longer than the upper lid takes to open.
            tau >= 0.0 && tau < e2 -> up0 * (1 - (1 - tau / e2).pow(2))
            tau >= e2 && tau < e2 + dl -> up0 * (1 - smooth(0.0, 1.0, (tau - e2) / dl))
            else -> 0.0
        }
        // The brow follows the upper lid 0.03 later and, unlike the lid, opens without overshoot.
        val tb = tau - BROW_LAG
        val brow = when {
            tb >= 0.0 && tb < e1 -> k.depth * smooth(0.0, 1.0, tb / e1)
            tb >= e1 && tb < e2 -> k.depth
            tb >= e2 && tb < e3 -> k.depth * (1 - smooth(0.0, 1.0, (tb - e2) / k.open))
            else -> 0.0
        }
        val sq = k.depth * bump(tau / (e2 + SQ_TAIL))
        return BlinkNow(up, low, brow, sq)
    }

    /** Полная длительность моргания; "double" — обычное, пауза и второе. */
    fun blinkTotal(kind: String): Double {
        val k = blinkKind(if (kind == "double") "normal" else kind)
        // The first blink omits its 0.25 tail, so a double blink lasts 0.28 + 0.09 + 0.26 = 0.63.
        return if (kind == "double") k.close + k.hold + k.open + DOUBLE_GAP + blinkLen(BLINK_SECOND)
        else blinkLen(k)
    }

    class Hop(val hop: Double, val crouch: Double) {
        companion object { val NONE = Hop(0.0, 0.0) }
    }

    /** Прыжок: подъём hop и приседание crouch по времени el (от 0 до 0.7). */
    fun hopCurve(el: Double): Hop = when {
        // The hop runs in three phases: 0–0.2 crouches down, 0.2–0.52 arcs up to a height of 3.6
        // while releasing the crouch, and 0.52–0.7 dips by at most 0.6 on landing.
        el < 0 || el > 0.7 -> Hop.NONE
        el < 0.2 -> Hop(0.0, smooth(0.0, 0.2, el))
        el < 0.52 -> {
            val t = (el - 0.2) / 0.32
            Hop(sin(PI * t) * 3.6, 1 - smooth(0.0, 0.35, t))
        }
        else -> Hop(0.0, sin((el - 0.52) / 0.18 * PI) * 0.6)
    }

    /** Помахать рукой: плечо, локоть, кисть и хват по времени w. */
    fun waveArm(w: Double, rest: Double, calm: Boolean): Wave {
        return if (calm) {
            // The calm wave raises the arm over 0–0.4, holds it, and lowers it over 1.4–1.8, with
            // no wrist motion and a full grip.
            val e = smooth(0.0, 0.4, w) * (1 - smooth(1.4, 1.8, w))
            Wave(lerp(rest, 108.0, e), 50 * e, 0.0, 1.0)
        } else {
            val e = smooth(0.0, 0.32, w) * (1 - smooth(1.55, 1.95, w))
            val u = max(0.0, w - 0.32)
            // The spring fades in between 0.22 and 0.42, then decays from w = 0.32 while
            // oscillating 2.3 times per unit of w. The wrist lags the elbow by 1.1 radians.
            val spring = exp(-u * 1.35) * smooth(0.22, 0.42, w)
            val osc = u * 2 * PI * 2.3
            val dm = sin(osc) * spring
            Wave(
                lerp(rest, 110.0, e) + 5 * dm * e, e * (52 + 30 * dm),
                26 * e * (sin(osc - 1.1) * spring), lerp(0.35, 1.0, e),
            )
        }
    }

    /** Угол deg, сдвинутый на целое число оборотов как можно ближе к cur. */
    fun nearDeg(deg: Double, cur: Double): Double = deg + ((cur - deg) / 360).roundToInt() * 360

    class Solve(val deg: Double, val ext: Double)
    class Wave(val sh: Double, val el: Double, val wr: Double, val grip: Double)
    class Arm(val sx: Double, val sy: Double, val ex: Double, val ey: Double,
              val hx: Double, val hy: Double, val l: Double, val dirx: Double, val diry: Double)
}
