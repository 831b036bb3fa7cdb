/*
 * EdgeKA is one timed animation in which the character walks in, traces an ink stroke with its
 * right hand, and then makes the stroke's shape pop up as a filled mark that grows and fades.
 * Haptic cues are listed by time. frame(t, l) builds an EdgeFrame for time t. It places the edge
 * from the layout, poses the character (walk, crouch, the arm following the stroke, then a wave,
 * plus expressions keyed by time), and returns a draw lambda. That lambda uses the hand state and
 * a path pool to emit the fill, the partial ink, a fingertip line and end droplets.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.atan2
import kotlin.math.hypot

object EdgeKA : EdgeVariant(
    id = "edge_kA",
    dur = 3.75, te = 3.20, kind = true, hero = 2.42,
) {
    /**
     * Start of the stroke in seconds, matching the "touch" cue at 0.88; all stroke timing is
     * measured from here.
     */
    private const val T0 = 0.88

    /**
     * Pairs of cue time in seconds and cue name, in ascending time, all within dur.
     */
    override val hapt: List<Pair<Double, String>> = listOf(
        0.13 to "grip", 0.88 to "touch", 1.51 to "tick",
        2.08 to "flick", 2.32 to "beat", 2.86 to "rise", 3.30 to "swish",
    )

    override fun frame(t: Double, l: Lay3): EdgeFrame {
        val w = l.w; val h = l.h; val unit = l.s0; val ka = l.kA; val stroke = ka.st
        val inv = ch(0.84, t,
            k(0.36, 0.95, 0.7, 7.0), k(te, 0.84, 1.0, 8.0))
        // Time into the stroke, negative before T0.
        val d = t - T0
        val entry = edgeIn(t, unit, 0.03, 0.36, w * 0.1, te, wx = 7.0, wb = 18.0)
        val edge = EdgeT(entry.x, h * 0.92, entry.er, unit * inv)

        val pose = FxPose()
        val p = pose.p
        kindBase(pose, t)
        pose.walk(walkAt(t, 0.38, 0.72), walkAt(t, 0.02 + te, te + 0.4))
        p.crouch = kick(t - 0.36, 14.0) * 0.4
        val bodyTy = bodyTyOf(p)

        // правая рука ведёт перо вдоль штриха, чуть опережая текущую точку
        val u = uAtTime(stroke, d)
        val fwd = ptAt(stroke, u)
        val ahead = ptAt(stroke, uAtTime(stroke, 0.07 + d))
        val handFx = edge.g2sX(45.6, 52 + bodyTy)
        val handFy = edge.g2sY(45.6, 52 + bodyTy)
        // The direction from the hand anchor to the point ahead is normalised. dn is forced to 1
        // when zero to avoid dividing by zero, and the hand target then sits 15.5 * edge.s along
        // that direction.
        val ddx = ahead.x - handFx; val ddy = ahead.y - handFy
        var dn = hypot(ddx, ddy)
        if (dn == 0.0) dn = 1.0
        // The grab pose blends into the stroke-following pose around t 0.6 to 0.8. The result then
        // blends into the fixed arm(40, -10) from t 2.1.
        val poked = mixArm(
            mixArm(
                armTo(edge, 1.0, grabX(t, 0.03), h * 0.92 - 33 * unit, bodyTy),
                armTo(edge, 1.0, handFx + ddx / dn * 15.5 * edge.s, handFy + ddy / dn * 15.5 * edge.s, bodyTy),
                ss((t - 0.6) / 0.2),
            ),
            arm(40.0, -10.0), ss((t - 2.1) / 0.25),
        )
        // With no wave, wvK is 0, so the blends below fall back to the poked pose alone.
        val wv = if (t > 2.86) waveArmFx(t - 2.86, 40.0, 0.95) else null
        val wvK = wv?.k ?: 0.0
        // Gaze follows the stroke only from about t 0.7 until it fades out after 2.05.
        val seen = ss((t - 0.7) / 0.15) * (1.0 - ss((t - 2.05) / 0.2))
        val gz = gazeTo(edge, fwd.x, fwd.y, w)
        val blink = blinksFx(t, listOf(0.5 to "normal", 2.16 to "slow"))

        p.armR = lerpD(poked.deg, wv?.deg ?: 0.0, wvK)
        p.elbowR = lerpD(poked.elbow, wv?.elbow ?: 0.0, wvK)
        p.extR = poked.ext * (1.0 - wvK)
        p.wristR = wv?.wrist ?: 0.0
        p.gripR = ch(1.0, t,
            k(0.1, 0.12, 0.6, 22.0), k(0.6, 0.75, 1.0, 14.0),
            k(2.1, 0.35, 1.0, 10.0))
        p.surprise = ch(0.55, t, k(0.45, 0.0, 1.0, 8.0))
        p.curious = ch(0.0, t,
            k(0.12, 0.6, 1.0, 9.0), k(0.5, 0.0, 1.0, 7.0))
        p.focus = ch(0.0, t,
            k(0.8, 0.4, 1.0, 8.0), k(2.08, 0.0, 1.0, 8.0))
        p.happy = ch(0.35, t,
            k(0.5, 0.5, 1.0, 8.0), k(2.1, 1.0, 1.0, 8.0))
        p.laugh = ch(0.0, t,
            k(2.3, 0.5, 1.0, 10.0), k(2.75, 0.0, 1.0, 10.0))
        p.cheeks = ch(0.3, t, k(2.1, 1.0, 1.0, 6.0))
        p.gx = gz[0] * seen; p.gy = gz[1] * seen
        p.tilt = ch(0.0, t,
            k(0.12, 9.0, 0.6, 9.0), k(0.5, 0.0, 1.0, 7.0))
        p.neck = ch(0.45, t,
            k(0.8, 0.62, 0.6, 8.0), k(2.1, 0.45, 0.8, 8.0))
        blinkInto(pose, blink)
        p.heartScale = 1.0 + beatFx(t - 2.32) * 0.18
        p.hGlow = ch(0.5, t, k(2.1, 1.0, 1.0, 6.0))

        return EdgeFrame(edge, pose,
            scrim = ch(0.0, t,
                k(0.0, 1.0, 1.0, 11.0), k(te + 0.18, 0.0, 1.0, 7.0)),
            draw = { hs, pool ->
            buildList {
                // после t=2.08 знак кА всплывает и растёт
                val cyc = c01((t - 2.86) / 0.40)
                // cyc runs from 0 at t 2.86 to 1 at t 3.26. At cyc 0.5, trS is 1.275 and trY is h
                // * 0.0125; at cyc 1, the mark is 2.1 times its size and lifted h * 0.05.
                val vfade = 1.0 - ss((t - 2.96) / 0.3)
                val trT = beatFx(t - 2.32) * 0.07 + 1.0
                val trS = 1.0 + 1.1 * cyc * cyc
                val trY = cyc * (h * 0.05 * cyc)
                // The fill appears only after 2.08, the "flick" cue, with a brief fade-in.
                if (t > 2.08) add(Prim(ka.fill, fillHeart = true,
                    op = ss((t - 2.08) / 0.07) * 0.92 * vfade,
                    tf = tfAbout(ka.cx, ka.cy, (stepResp(t - 2.08, 0.55, 13.0) * 0.75 + 0.25) * trT * trS, 0.0, trY)))

                // чернильный штрих, прорисованный до текущей точки
                val inkA = (1.0 - ss((d - stroke.d) / 0.18)) * ss(d / 0.05)
                // The ink is drawn from the stroke start to u and shares trT, trS and trY with the
                // fill, so both move as one.
                addAll(inkPrims(stroke, 0.0, u, vfade,
                    tfAbout(ka.cx, ka.cy, trT * trS, 0.0, trY),
                    inkA, cool = 0.97 - ss((t - 2.1) / 0.3) * 0.12, pool = pool))

                // линия от кончика пальца к точке штриха
                val dropA = ss((t - 0.78) / 0.08) *
                    (1.0 - ss((t - 2.04) / 0.08))
                if (dropA > 0.01) {
                    // Before the stroke starts, the line aims at the stroke's first point.
                    val tip = if (d < 0.0) ptAt(stroke, 0.0) else fwd
                    val rE = ss((t - 0.78) / 0.10)
                    val eX = lerpD(hs.rTipX, tip.x, rE); val eY = lerpD(hs.rTipY, tip.y, rE)
                    // One pooled path serves both the halo and the body primitive.
                    val path = pool.take()
                    path.moveTo(hs.rTipX.toFloat(), hs.rTipY.toFloat()); path.lineTo(eX.toFloat(), eY.toFloat())
                    add(Prim(path, stroke = InkEdge.HALO, sw = 3.4, op = dropA * 0.08))
                    add(Prim(path, stroke = InkEdge.BODY, sw = 0.9, op = dropA * 0.5))
                }
                // капли на конце штриха
                val tip = ptAt(stroke, 1.0)
                // Droplets sit at the stroke's end and are angled from its normal there. Their age
                // starts 0.02 s before the stroke finishes.
                addAll(dropletPrims(tip.x, tip.y, atan2(-tip.nx, tip.ny), d - stroke.d + 0.02, w, stroke.w0, pool))
            }
        })
    }
}
