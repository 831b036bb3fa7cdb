@file:JvmName("FxEdgeKt")

package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path
import kotlin.math.acos
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.PI
import kotlin.math.sin

import ru.valvotra.vpn.ui.compose.eimi.EimiGeom

private const val KB_SCALE = 1.25

private const val KC_SCALE = 1.10

private const val DEG_TO_RAD = 0.017453292519943295

/** Гауссов колокол с центром c и шириной w. */
internal fun gss(u: Double, c: Double, w: Double): Double {
    val d = (u - c) / w
    return exp(-d * d)
}

internal fun arm(deg: Double, elbow: Double = 0.0, ext: Double = 0.0) =
    ArmIk(deg, elbow, ext)

/** IK руки из двух звеньев (5.6 и 5.4) от плеча к точке (x, y).
 *  Цель на расстоянии 11+ — рука прямая, вытягивание идёт в ext.
 *  @param sg     +1 правая сторона · -1 левая
 *  @param bend   знак сгиба локтя */
fun ikArm(sg: Double, x: Double, y: Double, ty: Double, bend: Double = +1.0): ArmIk {
    // Shoulder sits at 32 ± 13.6, so for sg = +1 it is 45.6, the same as SHOULDER_X.
    val shx = 32 + 13.600000000000001 * sg
    val shy = ty + 52.0
    // Multiplying by sg mirrors the left arm, so both sides are solved as a right arm.
    val dx = (x - shx) * sg          // наружу = +
    val dy = y - shy
    val d = hypot(dx, dy)
    // atan2(dx, dy) measures the angle from the +y axis, not from the x axis.
    val la = atan2(dx, dy)
    // The links add up to 5.6 + 5.4 = 11, so here the arm is straight and the extra distance goes
    // to ext. At d = 11 ext is 0, and it reaches its cap of 2 at d ≈ 28.28.
    if (d >= 10.999) {
        val over = (d - 5.6) / 5.4
        return ArmIk(la / DEG_TO_RAD, 0.0, max(0.0, min(2.0, (over - 1) / 1.6)))
    }
    // A floor of 1.2 keeps the division by dd from going to zero.
    val dd = max(d, 1.2)
    // Law of cosines for the shoulder angle. The clamp keeps acos inside [-1, 1] when the value
    // rounds past the edge.
    val A = acos(max(-1.0, min(1.0, (5.6 * 5.6 + dd * dd - 5.4 * 5.4) / (2 * 5.6 * dd))))
    val deg = la + A * bend
    val elb = atan2(dx - sin(deg) * 5.6, dy - cos(deg) * 5.6)
    var rel = elb - deg
    // Adding 540 keeps the dividend positive, so Kotlin's % gives [0, 360) and rel ends up in
    // [-180, 180).
    rel = ((rel / DEG_TO_RAD + 540) % 360 - 180)
    return ArmIk(deg / DEG_TO_RAD, rel, 0.0)
}

/** IK к точке на экране: точка переводится в координаты тела. */
internal fun armTo(t: EdgeT, sg: Double, px: Double, py: Double, ty: Double,
                  bend: Double = +1.0): ArmIk =
    ikArm(sg, t.s2gX(px, py), t.s2gY(px, py), ty, bend)

// Линейное смешивание двух поз руки.
internal fun mixArm(a: ArmIk, b: ArmIk, kk: Double): ArmIk =
    ArmIk(lerpD(a.deg, b.deg, kk), lerpD(a.elbow, b.elbow, kk),
        lerpD(a.ext, b.ext, kk))

// Сдвиг по X при хвате: от -16 к 6 начиная с t0.
internal fun grabX(t: Double, t0: Double): Double =
    ch(-16.0, t, k(t0, 6.0, 0.5, 20.0))

// Взгляд на экранную точку: смещение зрачков в пределах ±4.5 / ±4.
internal fun gazeTo(t: EdgeT, px: Double, py: Double, w: Double): DoubleArray {
    val gx = t.g2sX(32.0, 26.0); val gy = t.g2sY(32.0, 26.0)
    val s = w * 0.3
    // Distance is scaled by 30% of w and then clamped, so targets far away pin the pupils at the
    // edge.
    val nx = max(-1.0, min(1.0, (px - gx) / s))
    val ny = max(-1.0, min(1.0, (py - gy) / s))
    return doubleArrayOf(nx * 4.5, ny * 4.0)
}

/** Шаги между t0 и t1: подскок и поочерёдный подъём ног.
 *  @param per  полупериод шага   @param amp высота подскока */
internal fun walkAt(t: Double, t0: Double, t1: Double, per: Double = 0.17,
                   amp: Double = 2.2): Walk {
    if (t <= t0 || t >= t1) return Walk(0.0, 0.0, 0.0)
    // Fades in over 0.06 after t0 and out over the last 0.08 before t1.
    val env = ss((t - t0) / 0.06) * (1 - ss((t - t1 + 0.08) / 0.08))
    val s = sin((t - t0) * PI / per)
    // Hop uses |s|, so it bounces every half-period. Foot 0 lifts on the positive half and foot 1
    // on the negative half, so the feet alternate.
    return Walk(env * amp * abs(s), max(0.0, s) * (env * 2), max(0.0, -s) * (env * 2))
}

internal fun FxPose.walk(a: Walk, b: Walk) {
    // The two walks add, so overlapping walk windows stack.
    p.hop = a.hop + b.hop
    p.feetUp = doubleArrayOf(a.up0 + b.up0, a.up1 + b.up1)
}

/**
 * Кривые сдвига x и наклона er при появлении из-за края.
 */
internal fun edgeIn(t: Double, s0: Double, t0: Double, tOut: Double,
                   x1: Double, te: Double,
                   zx: Double = 0.62, wx: Double = 7.5,
                   er1: Double = 0.0, erB: Double = +16.0,
                   peek: Double = 24.0, wb: Double = 9.0,
                   z0: Double = 0.84): EdgeIn {
    // Start offset, e.g. s0 = 1, z0 = 0.84 gives -13.02.
    val ab = (-15.5 * s0) * z0
    val x = ch(ab, t,
        k(tOut, x1, zx, wx),
        k(te + 0.05, -36 * s0, 0.86, wb))
    // Tilt peaks at peek just after t0, then settles to er1 at tOut and to erB at te.
    val er = ch(0.0, t,
        k(t0 + 0.09, peek, 0.50, 11.0),
        k(tOut, er1, 0.62, 8.0),
        k(te, erB, 0.70, 9.0))
    return EdgeIn(x, er)
}

/** Поднятая рука: IK к точке, смещённой от плеча на (dx, dy) в масштабе экрана,
 *  и угол кисти относительно наклона er. */
internal fun raiseArm(t: EdgeT, sg: Double, ty: Double, dx: Double = 6.0, dy: Double = -17.0): Raised {
    val b1x = 32 + 13.600000000000001 * sg; val b1y = ty + 52.0
    // dx is mirrored by sg but dy is not. Both are scaled by t.s.
    val hx = t.g2sX(b1x, b1y) + sg * dx * t.s; val hy = t.g2sY(b1x, b1y) + dy * t.s
    val ik1 = armTo(t, sg, hx, hy, ty)
    val g1 = EimiGeom.armGeom(sg, ik1.deg, ik1.ext, ty, ik1.elbow)
    val raw = atan2(g1.diry, g1.dirx) / DEG_TO_RAD
    // Hand angle is taken relative to straight up (-90) tilted by er and wrapped to [-180, 180).
    // Multiplying by sg mirrors it per side.
    val prop = ((raw - (-90 - t.er) + 540) % 360) - 180
    return Raised(ik1, prop * sg)
}

internal fun polyPath(pts: List<DoubleArray>): Path = Path().also { polyline(pts, it, true) }

// Базовая поза: время, шестерня, сердце.
internal fun kindBase(p: FxPose, t: Double) {
    p.p.t = t
    p.p.gear = 140 * t
    p.p.heart = 1.0
}

internal fun angryFace(p: FxPose, t: Double, t0: Double) {
    // z = 1 makes this critically damped, so anger rises from 0.40 to 1 without overshoot.
    p.anger = ch(0.40, t, k(t0, 1.0, 1.0, 12.0))
    p.p.squint = 0.3
}

/** Переносит состояние моргания в позу. */
internal fun blinkInto(p: FxPose, b: EimiGeom.BlinkNow, up: Double = b.up) {
    p.p.blink = up
    p.p.blinkLow = b.low
    p.p.blinkBrow = b.brow
    p.p.blinkSq = b.sq
}

/**
 * Built once, on first access.
 */
val VEIN_PATH: Path by lazy { veinPath() }

/** Все варианты Edge. */
val EDGE_VARIANTS: List<EdgeVariant> = listOf(
    EdgeKA, EdgeKB, EdgeKC, EdgeAA, EdgeAB,
)
