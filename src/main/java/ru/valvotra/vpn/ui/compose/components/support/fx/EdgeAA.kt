/*
 * Builds the edge_aA frame for time t. Fall and tilt curves give an EdgeT, and a fresh FxPose gets
 * face, arm, gaze and blink values. A right FxFist and the scrim and puff levels complete the
 * EdgeFrame. Two kick pulses at 1.08 and 1.50 s, the times of the two "click" entries in hapt,
 * enlarge both the edge and the fist.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.max

/** edge_aA. */
object EdgeAA : EdgeVariant("edge_aA", 3.1, 2.45, false, 1.3) {
    override val hapt = listOf(
        0.10 to "heavy", 0.86 to "heavy", 1.08 to "click", 1.50 to "click",
        1.92 to "tick", 2.52 to "swish"
    )

    override fun frame(t: Double, l: Lay3): EdgeFrame {
        val h = l.h; val s = l.s0
        val impact = kick(t - 1.08, 16.0, 0.5) + kick(t - 1.50, 16.0, 0.5)
        val fall = ch(
            -15.5 * s, t,
            k(0.45, -2 * s, 0.6, 9.0), k(te + 0.06, -38 * s, 0.86, 13.0),
        )
        val tilt = ch(
            0.0, t,
            k(0.14, 26.0, 0.5, 13.0), k(0.45, 16.0, 0.6, 8.0), k(te - 0.10, 24.0, 0.7, 14.0),
            k(te + 0.06, 6.0, 0.86, 13.0),
        )
        // With no pulse scXF is 1.06, and a pulse value of 1 gives 1.10.
        val scXF = 1.06 + 0.04 * impact
        val et = EdgeT(fall, h * 0.74, tilt, s * scXF)

        val pose = FxPose()
        val p = pose.p
        p.t = t
        p.gear = 520 * t
        p.heart = 1.0
        p.hGlow = 0.12
        angryFace(pose, t, 0.10)
        val bt = bodyTyOf(p)
        val reach = armTo(et, 1.0, grabX(t, 0.02), h * 0.74 - 40 * s, bt)
        val idle = raiseArm(et, 1.0, bt, 13.0, -16.0)
        // рука поднята с 0.58 с и опускается к 2.3 с
        val hold = stepResp(t - 0.58, 0.55, 13.0) * (1 - ss((t - 2.30) / 0.12))
        // The outer mix wins once ss((t - 2.30) / 0.12) grows. The arm therefore moves from reach
        // to the idle pose after 0.58 s, then to arm(60.0, -40.0) from 2.30 s. hold uses the same
        // weights, so the wrist follows.
        val mixed = mixArm(
            mixArm(reach, idle.a, stepResp(t - 0.58, 0.55, 13.0)),
            arm(60.0, -40.0), ss((t - 2.30) / 0.12))
        val sc = ch(0.0, t, k(1.9, 1.0, 0.6, 9.0))
        val bl = blinksFx(t, listOf(0.42 to "normal"))
        p.armR = mixed.deg; p.elbowR = mixed.elbow; p.extR = mixed.ext
        p.wristR = idle.wrist * hold
        p.gripR = ch(1.0, t, k(0.08, 0.0, 0.6, 22.0))
        p.turn = -0.7 * sc
        p.proud = sc * 0.7
        p.gy = -1.6 * sc
        p.gx = -1.5 * sc
        p.tilt = ch(10.0, t, k(0.5, 0.0, 0.7, 8.0)) - 7 * sc
        // At sc = 1 the value passed is at least 0.45, so the lids stay partly raised even without
        // a blink.
        blinkInto(pose, bl, max(bl.up, sc * 0.45))
        p.cheeks = ch(0.0, t, k(0.40, 1.0, 0.6, 9.0), k(2.30, 0.0, 1.0, 8.0))
        p.heartScale = beatFx(t - 1.10) * 0.08 + 1

        val fist = FxFist(
            stepResp(t - 0.70, 0.6, 18.0) * (1 - ss((t - 2.30) / 0.1)),
            c01(stepResp(t - 0.84, 0.42, 17.0) - stepResp(t - 2.22, 1.0, 24.0)),
            sc = 1 + impact * 0.18)

        return EdgeFrame(et, pose,
            scrim = ch(0.0, t, k(0.0, 1.0, 1.0, 12.0), k(te + 0.12, 0.0, 1.0, 8.0)),
            puff = ch(0.0, t, k(0.40, 1.0, 0.45, 11.0), k(2.30, 0.0, 1.0, 10.0)),
            fistR = fist)
    }
}
