/*
 * Shared pose math for the effects: clamped easing curves, spring steps chained by keyframes, a
 * normalised kick, a heartbeat and blink merging build time-based values. Thin wrappers feed pose
 * inputs to the geometry helpers. applyPoseFx turns the anger level into extra focus and squint,
 * runs the poser, then swaps in angry eyes.
 */
@file:JvmName("FxMathKt")

package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import ru.valvotra.vpn.ui.compose.eimi.EimiGeom
import ru.valvotra.vpn.ui.compose.eimi.EimiPoser
import ru.valvotra.vpn.ui.compose.eimi.EyePose
import ru.valvotra.vpn.ui.compose.eimi.Pose
import ru.valvotra.vpn.ui.compose.eimi.PoseInput

// Общая математика поз для эффектов.

// Опорные точки тела и цвета акцентов.
const val HEART_CX = 32.0
const val HEART_CY = 55.2
const val HEART_W = 14.8
const val HEART_K = 0.6
const val BROW_Y = -8.5
/**
 * Equals 32 + 13.6, the same shoulder offset from the body centre that the arm IK uses.
 */
const val SHOULDER_X = 45.6
const val SHOULDER_Y = 52.0
const val ACC_ANGRY = "#EF4444"
const val ARM_L = 11.0          // длина руки

const val COLLAR_Y = 45.6
/**
 * Together with ARM_L this leaves 5.4 for the lower link.
 */
const val UPPER = 5.6           // верхнее звено руки
const val ACC_KIND = "#00FFA3"

fun c01(x: Double): Double = max(0.0, min(1.0, x))

/**
 * Smoothstep on the clamped input: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
 */
fun ss(x: Double): Double { val v = c01(x); return v * v * (3 - 2 * v) }

fun bumpD(x: Double): Double =
    if (x <= 0 || x >= 1) 0.0 else sin(x * PI)

// Переходная характеристика пружины с затуханием z и частотой w.
fun stepResp(tau: Double, z: Double, w: Double): Double {
    // Zero before the key time, so a future key adds nothing yet.
    if (tau <= 0.0) return 0.0
    // For any z of 1 or more this uses the critically damped form. With z = 0.5 the curve
    // overshoots above 1 before it settles at 1.
    if (z >= 1.0) return 1 - exp(-w * tau) * (w * tau + 1)
    val wd = sqrt(1 - z * z) * w
    val e = exp(-z * w * tau)
    val phase = tau * wd
    return 1 - e * (cos(phase) + z * w / wd * sin(phase))
}

/** Ключ: момент t, значение v, затухание z, частота w. */
fun k(t: Double, v: Double, z: Double, w: Double): DoubleArray =
    doubleArrayOf(t, v, z, w)

/** Цепочка пружинных переходов от v0 по ключам. */
fun ch(v0: Double, t: Double, vararg keys: DoubleArray): Double {
    // Each key springs from the previous key's target to its own, so once all springs settle v
    // equals the last key's value. Example: ch(0, t, k(0,1,..), k(1,3,..)) tends to 0 + 1 + 2 = 3.
    var v = v0
    var prev = v0
    for (key in keys) {
        v += (key[1] - prev) * stepResp(t - key[0], key[2], key[3])
        prev = key[1]
    }
    return v
}

/** Затухающий толчок, нормированный так, что его пик равен 1. */
fun kick(tau: Double, w: Double, z: Double = 0.45): Double {
    if (tau <= 0.0) return 0.0
    // Needs 0 < z < 1 for a real wd. tPeak solves tan(wd·t) = wd/(z·w), the first maximum, so the
    // curve peaks at exactly 1.
    val q = 1 - z * z
    val wd = sqrt(q) * w
    val tPeak = atan(sqrt(q) / z) / wd
    val decay = -z * w
    val peak = exp(decay * tPeak) * sin(tPeak * wd)
    return exp(decay * tau) * sin(wd * tau) / peak
}

/** Двойной удар сердца в пределах 0.5 с. */
fun beatFx(tau: Double): Double {
    fun g(x: Double, c: Double): Double {
        val u = (x - c) / 0.05
        return exp(-u * u)
    }
    // Two pulses at 0.04 s and 0.22 s, the second at 60% height.
    return if (tau < 0.0 || tau > 0.5) 0.0 else g(tau, 0.04) + g(tau, 0.22) * 0.6
}

fun blinksFx(t: Double, list: List<Pair<Double, String>>): EimiGeom.BlinkNow {
    var up = 0.0
    var low = 0.0
    var brow = 0.0
    var sq = 0.0
    // up keeps the signed value of largest magnitude, and the other channels keep their maximum.
    // An empty list gives all zeros.
    for ((t0, kind) in list) {
        val now = EimiGeom.blinkOne(t - t0, EimiGeom.blinkKind(kind))
        if (abs(now.up) > abs(up)) up = now.up
        low = max(low, now.low)
        brow = max(brow, now.brow)
        sq = max(sq, now.sq)
    }
    return EimiGeom.BlinkNow(up, low, brow, sq)
}

fun waveArmFx(w: Double, rest: Double, len: Double = 1.95): WaveFx {
    // The envelope fades in over 0.32 s and out over the last 0.4 s of len. The
    // 2.3-cycle-per-second swing starts at 0.32 s and decays.
    val env = ss(w / 0.32) * (1 - ss((w - (len - 0.4)) / 0.4))
    val m = max(0.0, w - 0.32)
    val amp = exp(-m * 1.35) * ss((w - 0.22) / 0.2)
    val phase = m * (2 * PI) * 2.3
    val s0 = sin(phase) * amp
    val s1 = sin(phase - 1.1) * amp
    return WaveFx(lerpD(rest, 110.0, env) + 5 * s0 * env, (52 + 30 * s0) * env, 26 * env * s1,
        lerpD(0.35, 1.0, env), env)
}

/**
 * The hand targets 36.6 and 27.4 sit 4.6 either side of x = 32.
 */
fun cupArms(): CupArms =
    CupArms(EimiGeom.armSolve(1.0, 36.6, 57.6, 0.0),
        EimiGeom.armSolve(-1.0, 27.4, 57.6, 0.0))

fun bodyTyOf(p: PoseInput): Double =
    EimiGeom.bodyTy(p.feet, p.lift, p.hop, p.crouch, p.bob)

fun headGeomOf(p: PoseInput): EimiGeom.Head =
    EimiGeom.headGeom(bodyTyOf(p), p.neck, p.hide, p.surprise, p.turn,
        p.shift, p.gx, p.gy, p.lagX, p.lagY, p.proud)

// Злой глаз: зрачок меньше, верхнее веко и бровь опущены к переносице.
private fun EyePose.angry(a: Double): EyePose =
    EyePose(dx, dy, droop, this.k, kSq, irisX, irisY, glintX, glintY,
        max(0.9, pupilR - 0.25 * a), yMu, bowU, lt - 9 * a, yMl, bowL,
        pingR, pingA, browY + 1.95 * a, browA - 16.8 * a, browArch - 0.12 * a, up, low)

/**
 * Copies every field unchanged except the two eyes, in Pose constructor order.
 */
fun Pose.withEyes(l: EyePose, r: EyePose): Pose =
    Pose(sh, ty, sxb, sy, rot, shineDx, legs, cx0, cy0, jointX, jointY,
        headX, headY, knobY, tilt, stalks, l, r, cheeks,
        gear, heart, heartScale, glowScale, glowA, flag,
        hfA, hOpen, sw, glass, backsOn, rimA, shineA,
        slotA, armR, armL, headTop)

internal fun applyPoseFx(f: FxPose): EimiPoser.Result {
    val a = c01(f.anger)
    val p = f.p
    // Focus and squint are raised before applyPose so the poser builds the eyes from them. A zero
    // anger level returns its result untouched.
    if (a > 0.0) {
        p.focus = min(1.0, p.focus + 0.55 * a)
        p.squint = min(1.0, p.squint + 0.45 * a)
    }
    val result = EimiPoser.applyPose(p)
    if (a <= 0.0) return result
    val pose = result.pose.withEyes(result.pose.eyeL.angry(a), result.pose.eyeR.angry(a))
    return EimiPoser.Result(pose, result.hands, result.last)
}

/**
 * k is not clamped, so values outside 0..1 extrapolate.
 */
fun lerpD(a: Double, b: Double, k: Double): Double = a + (b - a) * k
