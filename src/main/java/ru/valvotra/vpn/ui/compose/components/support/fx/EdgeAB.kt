/*
 * Builds the edge_aB frame for time t. Before 0.68 s the edge holds a fixed offset and both arms
 * stay at arm(14.0). From then on, left moves the edge, raises both arms by the fix weight, adds a
 * hop and gives both fists their first value. Separate kick pulses per side scale the edge and
 * their own fist. The draw lambda strokes a vein path over the hands between 1.18 s and te.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import ru.valvotra.vpn.ui.compose.eimi.Svg
import kotlin.math.max
import kotlin.math.sin

/** edge_aB. */
object EdgeAB : EdgeVariant("edge_aB", 3.25, 2.55, false, 1.62) {
    override val hapt = listOf(
        0.14 to "tick", 0.50 to "tick", 1.00 to "heavy", 1.20 to "click",
        1.76 to "click", 2.22 to "tick", 2.62 to "swish"
    )

    override fun frame(t: Double, l: Lay3): EdgeFrame {
        val w = l.w; val h = l.h; val s = l.s0
        val left = t >= 0.68
        // impR peaks at the 1.20 and 1.76 "click" times in hapt, and impL lags each of them by
        // 0.28 s.
        val impR = kick(t - 1.20, 16.0, 0.5) + kick(t - 1.76, 16.0, 0.5)
        val impL = kick(t - 1.48, 16.0, 0.5) + kick(t - 2.04, 16.0, 0.5)
        // дрожь наклона между 1.15 и 2.15 с
        val jit = ss((t - 1.15) / 0.12) * (1 - ss((t - 2.15) / 0.15)) *
            (sin((t - 1.15) * 11.309733552923255) * 6.0)

        val et: EdgeT = if (!left) {
            EdgeT(-18 * s, h * 0.56,
                ch(0.0, t, k(0.12, 32.0, 0.5, 16.0), k(0.50, 0.0, 0.9, 18.0)), s)
        } else {
            val tilt = ch(18.0, t, k(0.72, 4.0, 0.55, 10.0), k(te, 18.0, 0.8, 12.0))
            // Both pulses add to the scale, which is 1.16 times s at rest. jit shakes the edge
            // tilt only in this branch.
            EdgeT(ch(-40 * s, t, k(0.72, w * 0.34, 0.62, 11.0), k(te + 0.04, -42 * s, 0.86, 13.0)),
                h * 0.88, tilt + jit, s * ((impR + impL) * 0.03 + 1.16))
        }

        val pose = FxPose()
        val p = pose.p
        p.t = t
        p.gear = 520 * t
        p.heart = 1.0
        p.hGlow = 0.12
        angryFace(pose, t, 0.12)

        val fix = if (left) stepResp(t - 0.80, 0.55, 13.0) * (1 - ss((t - 2.40) / 0.12)) else 0.0
        val glow = ch(0.0, t, k(2.20, 1.0, 0.6, 9.0))
        val bl = blinksFx(t, listOf(0.30 to "second", 1.60 to "normal"))
        val bodyTy = bodyTyOf(p)
        val skR = raiseArm(et, 1.0, bodyTy, 9.0, -18.0)
        val skL = raiseArm(et, -1.0, bodyTy, 9.0, -18.0)
        // Before 0.68 s fix is 0, so both arms stay at arm(14.0) and the wrists at 0.
        val mixR = mixArm(arm(14.0), skR.a, fix); val mixL = mixArm(arm(14.0), skL.a, fix)
        p.armR = mixR.deg; p.elbowR = mixR.elbow; p.extR = mixR.ext
        p.wristR = skR.wrist * fix
        p.armL = mixL.deg; p.elbowL = mixL.elbow; p.extL = mixL.ext
        p.wristL = skL.wrist * fix
        p.gripR = 0.10; p.gripL = 0.10
        p.turn = -0.6 * glow
        p.proud = 0.7 * glow
        p.gy = -1.6 * glow
        p.gx = if (left) -1.4 * glow else 1.5
        p.tilt = (if (left) 0.0 else 8.0) - jit * 0.5 - 6.0 * glow
        blinkInto(pose, bl, max(bl.up, 0.45 * glow))
        p.cheeks = ch(0.0, t, k(0.90, 1.0, 0.6, 9.0), k(2.40, 0.0, 1.0, 8.0))
        p.hop = if (left) kick(t - 0.74, 12.0) * 1.6 else 0.0
        p.heartScale = 1 + beatFx(t - 1.30) * 0.08

        // Only the first argument is gated by left. The left fist's two steps start 0.04 s and
        // 0.08 s after the right one's.
        val wR = FxFist(
            if (left) stepResp(t - 0.88, 0.6, 18.0) * (1 - ss((t - 2.40) / 0.1)) else 0.0,
            c01(stepResp(t - 0.96, 0.42, 17.0) - stepResp(t - 2.32, 1.0, 24.0)),
            sc = 1 + impR * 0.20)
        val wL = FxFist(
            if (left) stepResp(t - 0.92, 0.6, 18.0) * (1 - ss((t - 2.40) / 0.1)) else 0.0,
            c01(stepResp(t - 1.04, 0.42, 17.0) - stepResp(t - 2.32, 1.0, 24.0)),
            sc = 1 + impL * 0.20)

        // вспышка на кулаке с 1.18 с до конца te
        val vein: (Hands, PathPool) -> List<Prim> = { hs, _ ->
            if (t < 1.18 || t > EdgeAB.te) emptyList() else {
                // The lambda reads t and et captured from this call, and takes its position from
                // the Hands it receives at draw time.
                val sv = et.s * 0.95 * stepResp(t - 1.18, 0.42, 16.0)
                // Each bump, around 1.62 s and 2.00 s, adds 0.18 times its bumpD value to the base
                // factor 1.
                val fl = sv * (bumpD((t - 1.62) / 0.20) * 0.18 + 1 + bumpD((t - 2.00) / 0.20) * 0.18)
                listOf(Prim(
                    VEIN_PATH,
                    stroke = Svg.rgb("#FF6B6B"), sw = 1.05,
                    op = 1 - ss((t - EdgeAB.te + 0.10) / 0.12), cap = true,
                    tf = Tf(hs.veinX, hs.veinY, et.er + 8, fl)))
            }
        }

        // puff uses the same 0.90 s and 2.40 s keys as cheeks, so both rise and fall together.
        return EdgeFrame(et, pose,
            scrim = ch(0.0, t, k(0.0, 1.0, 1.0, 12.0), k(te + 0.12, 0.0, 1.0, 8.0)),
            puff = ch(0.0, t, k(0.90, 1.0, 0.45, 11.0), k(2.40, 0.0, 1.0, 10.0)),
            fistR = wR, fistL = wL, draw = vein)
    }
}
