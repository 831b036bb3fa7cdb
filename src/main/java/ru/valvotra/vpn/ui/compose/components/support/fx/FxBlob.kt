/*
 * Builds a drop animation for a canvas. blobAt maps a time to a Blob record by walking fixed
 * phases in order (drop, fall, land/cover, gather, rise, gulp), returning Blob.NONE before t0 and
 * after the last phase. blobPath turns a Blob into a smooth closed outline, and neckPath adds the
 * strand from the source to the blob's top. Both path builders reset and refill the caller's Path,
 * so one Path can be reused every frame. emergeAt, eyesOpen and exitScrim give separate time
 * curves that run alongside the drop.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ── Blob ───────────────────────────────────────────────────────────────────
// Record of the drop's state at a given moment + canvas paths for the Canvas.

internal fun blobPath(b: Blob, out: Path): Path {
    // Forty samples around the outline; each becomes the end point of one cubic segment.
    val n = 40
    val px = DoubleArray(n); val py = DoubleArray(n)
    val ca = cos(b.ang); val sa = sin(b.ang)
    for (i in 0 until n) {
        // Angle steps over [0, 2π); 2π itself is left out because the last segment wraps back to
        // sample 0.
        val th = i.toDouble() / n * (2 * PI)
        val ct = cos(th); val st = sin(th)
        // superellipse: |x/a|^n + |y/b|^n = 1
        val rr = (abs(ct / b.a).pow(b.n) + abs(st / b.b).pow(b.n)).pow(-1 / b.n)
        // With wob 0.06 the radius is 6% larger at θ = 0 and π and 6% smaller at π/2 and 3π/2.
        val r = rr * (1 + b.wob * cos(2 * th))
        var bx = ct * r; var by = st * r
        // p = (-st)^6 is 1 at θ = 3π/2 but only about 0.42 at st = -0.866, so the pull gathers at
        // one point.
        if (st < 0 && b.tail > 0) {
            // stretched bottom, a touch narrower
            val p = (-st).pow(6); by -= b.tail * b.b * p; bx *= 1 - b.tail * 0.55 * p
        }
        // Rotates the local point by ang, then moves it to (cx, cy).
        px[i] = b.cx + bx * ca - by * sa; py[i] = b.cy + bx * sa + by * ca
    }
    out.reset(); out.moveTo(px[0].toFloat(), py[0].toFloat())
    for (i in 0 until n) {
        // Catmull-Rom to Bézier: each control point is offset by one sixth of the neighbouring
        // chord, and indices wrap modulo n so the closure has no seam.
        val i0 = (i - 1 + n) % n; val i1 = (i + 1) % n; val i2 = (i + 2) % n
        val c1x = px[i] + (px[i1] - px[i0]) / 6; val c1y = py[i] + (py[i1] - py[i0]) / 6
        val c2x = px[i1] - (px[i2] - px[i]) / 6; val c2y = py[i1] - (py[i2] - py[i]) / 6
        out.cubicTo(c1x.toFloat(), c1y.toFloat(), c2x.toFloat(), c2y.toFloat(), px[i1].toFloat(), py[i1].toFloat())
    }
    out.close(); return out
}

/** A neck from the source down to the blob — a sticky strand while the drop
 *  detaches. k0 scales it. */
internal fun neckPath(src: CamSrc, b: Blob, k0: Double, out: Path): Boolean {
    out.reset()
    // Returns false with an empty path when the strand is too weak; the 0.03 test is repeated
    // after fading.
    if (k0 < 0.03) return false
    // Anchor at the blob's top, raised by 0.9 of the tail and moved 1.5 back into the body.
    val ax = b.cx; val ay = b.cy - b.b * (1 + b.tail * 0.9) + 1.5
    val bx = src.x; val by = src.y
    if (ay < by) return false
    // 1 - (gap - 46)/40 is 1 at a gap of 46 and 0 at 86, so the strand fades over 40 units before
    // being passed to c01.
    val fade = c01(1 - (ay - by - 46) / 40)
    val K = k0 * fade
    if (K < 0.03) return false
    val spread = min(1.0, K * 1.6)
    val reach = min(b.a * 0.62, 11.0) * min(1.0, K * 1.3)
    val reach2 = src.hw * spread
    val cx2 = bx
    // Control point sits straight below the source, 70% of the way to the anchor, so the strand
    // leaves the source vertically.
    val cy2 = lerpD(by, ay, 0.7)
    val N = 18
    val ux = DoubleArray(N + 1); val uy = DoubleArray(N + 1)
    val vx = DoubleArray(N + 1); val vy = DoubleArray(N + 1)
    for (i in 0..N) {
        val t = i.toDouble() / N; val mt = 1 - t
        var x = mt * mt * bx + 2 * mt * t * cx2 + t * t * ax
        var y = mt * mt * by + 2 * mt * t * cy2 + t * t * ay
        val tx = 2 * mt * (cx2 - bx) + 2 * t * (ax - cx2)
        val ty = 2 * mt * (cy2 - by) + 2 * t * (ay - cy2)
        // A zero tangent would make the normal divide by zero.
        var len = hypot(tx, ty); if (len == 0.0) len = 1.0
        val nx = tx / len; val ny = ty / len
        val wid = lerpD(reach2, reach, t * t)
        val profile = 1 - (1 - K * K) * sin(PI * t) * 0.96 // the middle pinches
        // At t = 0.5 profile is 1 - 0.96(1 - K²): K = 0.5 gives 0.28, so a weak strand narrows to
        // about a quarter; width never goes below 0.2.
        val wd = max(0.2, wid * profile)
        ux[i] = x - ny * wd; uy[i] = y + nx * wd
        vx[i] = x + ny * wd; vy[i] = y - nx * wd
    }
    // One side is drawn source to blob and the other back again, forming one closed ribbon.
    out.moveTo(ux[0].toFloat(), uy[0].toFloat())
    for (i in 1..N) out.lineTo(ux[i].toFloat(), uy[i].toFloat())
    for (i in N downTo 0) out.lineTo(vx[i].toFloat(), vy[i].toFloat())
    out.close(); return true
}

/** The drop's state at time t. */
internal fun blobAt(t: Double, l: Lay2, p: DropP): Blob {
    val src = l.src; val hang = l.hang; val tg = l.t; val lA = l.a; val lB = l.b; val rh = l.rH
    val ti = p.tI; val te = p.te
    // For example, stretch 3 gives nodeR0 = side/2 and splatR0 = side·2, the landing's starting
    // radii.
    val side = lA * 0.62; val nodeR0 = side / sqrt(1 + p.stretch); val splatR0 = side * sqrt(1 + p.stretch)

    if (t < p.t0) return Blob.NONE
    if (t < p.tF) {
        val g = stepResp(t - p.t0, 0.62, 15.0)
        val charge = bumpD((t - (p.tF - 0.09)) / 0.11) * 3.0
        val y = lerpD(src.y, hang.y, g) - charge
        val k = rh * g
        return Blob(k > 0.4, "drop", hang.x, y, k * (1 + charge * 0.06 / 3), k * (1 - charge * 0.05 / 3 + g * 0.08),
            neck = 1.0)
    }
    if (t < ti) {
        // u is the share of tf elapsed since tF; y follows u² so the fall speeds up.
        val u = (t - p.tF) / p.tf
        val sm = ss(u)
        val x = lerpD(hang.x, tg.x, sm); val y = lerpD(hang.y, tg.y, u * u)
        val ready = lerpD(rh, side, u.pow(0.85))
        // Radii ready/√s and ready·√s keep their product at ready².
        val s = p.stretch * u + 1
        // bow is the horizontal span times the derivative of 3u² - 2u³, and bowDown the vertical
        // span times the derivative of u². atan2 of the two tilts the drop along its path, with
        // bowDown floored at 1.
        val bow = (tg.x - hang.x) * 6 * u * (1 - u); val bowDown = (tg.y - hang.y) * 2 * u
        val tail = ss(u / 0.1) * 0.85 * (1 - ss((u - 0.15) / 0.5))
        val facing = if (src.cam) (1 - ss((u - 0.18) / 0.4)) * 4.6 else 0.0
        return Blob(true, "fall", x, y, ready / sqrt(s), ready * sqrt(s),
            tail = tail, ang = -atan2(bow, max(1.0, bowDown)),
            neck = 1 - ss(u / 0.3), remX = src.x, remY = src.y + 5 * (1 - ss(u / 0.6)), remR = facing)
    }
    val s = t - ti
    val sinceEnd = t - te
    // Labelled land before te and cover after it, until 0.15 past te.
    if (sinceEnd < 0.15) {
        val rEase = stepResp(s, p.zL, 13.0); val rEase2 = stepResp(s, min(1.0, p.zL + 0.12), 12.0)
        val sq = p.squash * kick(s, 16.0, 0.4)
        val fade = if (sinceEnd < 0.0) 1 - ss((s - 0.1) / 0.2) else ss((sinceEnd - 0.03) / 0.1)
        val y = tg.y + sq * 0.5 * lB
        val act = ss(s / 0.22) * 5.5
        val shiver = kick(s - 0.06, 22.0, 0.3) * 0.05
        return Blob(fade > 0.003, if (sinceEnd < 0.0) "land" else "cover", tg.x, y,
            lerpD(nodeR0, lA, rEase) * (1 + sq), lerpD(splatR0, lB, rEase2) * (1 - sq * 1.1),
            2 + act, wob = shiver, op = fade)
    }
    // Gather runs from te + 0.15 to te + 0.3; both radii are blended toward 12.
    if (t < te + 0.3) {
        val s = t - te - 0.15
        val rG = stepResp(s, 0.8, 19.0)
        val gulp = bumpD((t - (te + 0.3 - 0.12)) / 0.12)
        val wX = lerpD(lA, 12.0, rG) * (1 + gulp * 0.22); val strut = lerpD(lB, 12.0, rG) * (1 - gulp * 0.20)
        return Blob(true, "gather", tg.x, tg.y + l.h * 0.03 * gulp, wX, strut, // the whole oval shrinks, settling a touch lower
            lerpD(7.5, 2.0, ss(s / 0.10)), wob = sin(40 * sinceEnd) * 0.06 * (1 - rG))
    }
    // Rise lasts 0.28 and heads back to hang; the tilt formula mirrors the fall's with the span
    // reversed.
    if (t < te + 0.3 + 0.28) {
        val u = (t - (te + 0.3)) / 0.28
        val swallow = 1 + u * 0.9 * (1 - ss((u - 0.75) / 0.25) * 0.6)
        val ar = lerpD(12.0, rh * 0.9, u)
        val lift = lerpD(tg.x, hang.x, ss(u))
        return Blob(true, "rise", lift, lerpD(tg.y, hang.y, u * u), ar / sqrt(swallow), ar * sqrt(swallow),
            ang = -atan2(-((hang.x - tg.x) * 6 * u * (1 - u)), max(1.0, -((hang.y - tg.y) * 2 * u))),
            neck = ss((u - 0.62) / 0.3))
    }
    // Gulp takes the last 0.14; past te + 0.72, q ≥ 1 and the drop is gone.
    val q = (t - (te + 0.3) - 0.28) / 0.14
    if (q >= 1) return Blob.NONE
    val k = rh * 0.9 * (1 - ss(q))
    return Blob(k > 0.3, "gulp", hang.x, lerpD(hang.y, src.y, ss(q)), k, k * 1.05,
        neck = 1.0)
}

// ── Emerge ─────────────────────────────────────────────────────────────────
internal fun emergeAt(t: Double, p: DropP): Emerge {
    val s = t - p.tI
    val sinceEnd = t - p.te
    val bigPulse = if (p.heavy) 0.18 else 0.0
    // fades a pulse back out after the drop leaves, delayed by `delay`
    fun ret(d: Double, delay: Double): Double = 1 - stepResp(d - delay, 1.0, 22.0)

    // Each part starts after its own delay past tI (legs 0.05, head 0.11, arms 0.17 and 0.20).
    // heavy adds 0.18 to every stepResp's second argument, and ret pulls each part back after te
    // with its own delay.
    val legs = stepResp(s - 0.05, 0.48 + bigPulse, 16.0) * ret(sinceEnd, 0.07)
    val headX = stepResp(s - 0.11, 0.60 + bigPulse, 13.0) * ret(sinceEnd, 0.0)
    val armR = stepResp(s - 0.17, 0.52 + bigPulse, 15.0) * ret(sinceEnd, 0.03)
    val armL = stepResp(s - 0.20, 0.52 + bigPulse, 15.0) * ret(sinceEnd, 0.04)
    val headY = stepResp(s - 0.11, 0.40 + bigPulse, 15.0) * ret(sinceEnd, 0.0)
    // Active from tI until 0.17 after te.
    val active = s >= 0.0 && sinceEnd < 0.17
    val wake = p.tI + p.wake
    return Emerge(active, legs, headX, headY, armR, armL, ss((s - 0.03) / 0.3) * (1 - ss((sinceEnd - 0.02) / 0.14)), wake)
}

internal fun eyesOpen(t: Double, tw: Double): Double {
    return 1 - stepResp(t - tw, 0.45, 19.0)
}

/**
 * The second key is at te + 0.42, inside blobAt's rise window (te + 0.3 to te + 0.58).
 */
internal fun exitScrim(t: Double, te: Double): Double =
    ch(0.0, t, k(0.02, 1.0, 1.0, 10.0), k(te + 0.42, 0.0, 1.0, 8.0))
