/*
 * Builds one animation frame for time t in seconds: the figure enters, both hands trace two letter
 * strokes from the layout's kB data, then clap onto the sides of a heart that fills from the
 * bottom, shrinks and slides toward a point beside the body, and finally the right hand waves.
 * frame derives its values from t and the layout, blending layered arm poses, facial channels and
 * gaze into a new FxPose. It returns that pose with a lambda that builds the heart fill and ink
 * primitives. The times in hapt line up with events in frame, so changing one means changing the
 * other.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.geometry.Rect

object EdgeKB : EdgeVariant(
    "edge_kB",
    3.95,
    3.25,
    true,
    2.3,
) {
    /**
     * Times share frame's clock: 1.12 equals T0, when writing starts, 1.97 is the clap onto the
     * heart, and 2.20 and 2.88 coincide with the beatFx pulses in frame.
     */
    override val hapt = listOf(
        0.13 to "grip", 1.12 to "touch", 1.97 to "click",
        2.20 to "beat", 2.88 to "beat", 3.32 to "swish",
    )

    // момент начала письма: от него отсчитывается время штрихов
    private const val T0 = 1.12

    override fun frame(t: Double, l: Lay3): EdgeFrame {
        val w = l.w; val h = l.h; val s = l.s0
        val kb = l.kB

        // e multiplies the edge size, so its keyframes resize the whole figure.
        val e = ch(0.84, t, k(0.42, 1.25, 0.72, 6.5), k(te, 0.84, 1.0, 8.0))
        val writeT = t - T0

        // вход персонажа
        val ein = edgeIn(t, s, 0.03, 0.42, w * 0.5, te, 0.7, 6.5,
            -4.0, wb = 6.5)
        val edge = EdgeT(ein.x, h * 0.8, ein.er + stepResp(t - 0.9, 0.8, 8.0) * 4, s * e)

        val pose = FxPose()
        val pp = pose.p
        kindBase(pose, t)
        pose.walk(walkAt(t, 0.44, 1.0),
            walkAt(t, 0.02 + te, 0.6 + te))
        pp.crouch = kick(t - 1.0, 14.0) * 0.35
        val bodyTy = bodyTyOf(pp)

        // текущие точки перьев на штрихах букв
        val uR = uAtTime(kb.sR, writeT)
        // The left pen runs 0.04 s behind the right one, so the two strokes are not drawn in
        // lockstep.
        val uL = uAtTime(kb.sL, writeT - 0.04)
        val pR = ptAt(kb.sR, uR)
        val pL = ptAt(kb.sL, uL)
        val loose = stepResp(t - 2.45, 0.85, 9.0)
        // сердце уезжает к точке у тела и уменьшается
        val anchorY = bodyTy + 55.2
        val gx = edge.g2sX(32.0, anchorY)
        val gy = edge.g2sY(32.0, anchorY)
        // At loose 0 the scale is 1, and at loose 1 it is about 0.211, so the heart ends at
        // roughly a fifth of its size, plus an 8% beat near t = 2.2.
        val scale = lerpD(1.0, 0.21142857142857144, loose) * (1 + beatFx(t - 2.2) * 0.08)
        // dx, dy and scale also feed the Tf used when drawing, so the hands gripping at sideX and
        // sideY stay on the drawn heart as it moves.
        val dx = (gx - kb.cx) * loose
        val dy = (gy - kb.cy) * loose
        val sideY = kb.cy + dy - kb.k * 4 * scale
        val clapK = ss((t - 1.97) / 0.12)
        val writeK = ss((t - 0.95) / 0.15)
        val heldK = ss((t - 2.86) / 0.15)

        // side is 1 for the right hand and -1 for the left; each grip sits 15 * kb.k * scale from
        // the moved centre, so the grip narrows as the heart shrinks.
        fun sideX(side: Double) = kb.cx + dx + side * 15 * kb.k * scale
        // руки: исходная поза → письмо по штрихам → хватка за края сердца → итоговая поза
        fun armOf(side: Double, sx: Double, sy: Double): ArmIk {
            val quiet = if (t < 0.5 && side > 0.0) armTo(edge, 1.0, grabX(t, 0.03), 0.8 * h - 33 * s, bodyTy) else arm(14.0)
            val raised = mixArm(quiet, arm(48.0, -20.0), ss((t - 0.45) / 0.15))
            val writing = mixArm(raised, armTo(edge, side, sx, sy, bodyTy), writeK)
            val held = mixArm(writing, armTo(edge, side, sideX(side), sideY, bodyTy), clapK)
            return mixArm(held, arm(30.0, -8.0), heldK)
        }
        val armR = armOf(1.0, pR.x, pR.y)
        val armL = armOf(-1.0, pL.x, pL.y)

        // взмах правой в конце
        val wMix = if (t > 3.0) waveArmFx(t - 3.0, 30.0, 0.9) else null
        // wK stays 0 until t passes 3.0, so before then the right arm uses armR unchanged.
        val wK = wMix?.k ?: 0.0

        // взгляд — на середину между перьями
        val into = gazeTo(edge, (pR.x + pL.x) / 2, (pR.y + pL.y) / 2, w)
        // The gaze follows the pens only in a window: the first factor's argument starts at t =
        // 1.0 and the second's at t = 2.8.
        val gazeK = ss((t - 1.0) / 0.15) * (1 - ss((t - 2.8) / 0.2))

        val blinks = blinksFx(t, listOf(0.55 to "normal", 2.94 to "slow"))

        pp.armR = lerpD(armR.deg, wMix?.deg ?: 0.0, wK)
        pp.elbowR = lerpD(armR.elbow, wMix?.elbow ?: 0.0, wK)
        pp.extR = armR.ext * (1 - wK)
        pp.wristR = wMix?.wrist ?: 0.0
        pp.armL = armL.deg
        pp.elbowL = armL.elbow
        pp.extL = armL.ext
        pp.gripR = ch(1.0, t,
            k(0.10, 0.12, 0.6, 22.0), k(0.45, 0.6, 1.0, 12.0),
            k(1.0, 0.20, 1.0, 14.0),
            k(1.97, 0.85, 1.0, 12.0),
            k(2.86, 0.35, 1.0, 10.0))
        pp.gripL = ch(0.35, t,
            k(1.0, 0.20, 1.0, 14.0),
            k(1.97, 0.85, 1.0, 12.0),
            k(2.86, 0.35, 1.0, 10.0))
        pp.surprise = ch(0.55, t, k(0.45, 0.0, 1.0, 8.0),
            k(1.97, 0.35, 1.0, 14.0), k(2.2, 0.0, 1.0, 8.0))
        pp.curious = ch(0.0, t, k(0.12, 0.6, 1.0, 9.0),
            k(0.50, 0.0, 1.0, 7.0))
        pp.focus = ch(0.0, t, k(1.0, 0.35, 1.0, 8.0),
            k(1.97, 0.0, 1.0, 8.0))
        pp.happy = ch(0.35, t, k(0.50, 0.6, 1.0, 8.0),
            k(1.97, 1.0, 1.0, 8.0))
        pp.laugh = ch(0.0, t, k(2.90, 0.6, 1.0, 10.0),
            k(3.20, 0.0, 1.0, 10.0))
        pp.cheeks = ch(0.30, t, k(1.97, 1.0, 1.0, 6.0))
        pp.gx = into[0] * gazeK
        pp.gy = into[1] * gazeK
        pp.tilt = ch(0.0, t, k(0.12, 9.0, 0.6, 9.0),
            k(0.50, 0.0, 1.0, 7.0))
        pp.neck = ch(0.45, t, k(1.00, 0.62, 0.6, 8.0),
            k(2.85, 0.45, 0.6, 8.0))
        blinkInto(pose, blinks)
        // The pulses at 2.88 and 3.30 follow the beat and swish entries in hapt.
        pp.heartScale = 1 + beatFx(t - 2.88) * 0.42 + beatFx(t - 3.30) * 0.20
        pp.hGlow = ch(0.5, t, k(2.86, 1.0, 1.0, 5.0))

        return EdgeFrame(
            edge, pose,
            ch(0.0, t, k(0.0, 1.0, 1.0, 11.0),
                k(te + 0.25, 0.0, 1.0, 7.0))
        ) { _, pool ->
            val parts = mutableListOf<Prim>()
            // The argument runs from 0 at t = 2.76 to 1 at t = 2.88; fade dims both the fill and
            // the strokes.
            val fade = 1.0 - ss((t - 2.76) / 0.12)
            val tf = Tf(dx, dy, 0.0, scale, kb.cx, kb.cy)
            val win = stepResp(t - 1.98, 1.0, 10.0)
            // заливка сердца проступает снизу вверх
            if (t > 1.96 && fade > 0.003) {
                // The clip keeps the band from kb.bot up to a fraction win of the heart's height,
                // with 2 px of padding; at win 0.5 the lower half shows, and from 0.995 the clip
                // is null and the whole fill draws.
                val clip = if (win < 0.995) {
                    val pad = 2.0
                    Rect(
                        (kb.cx - kb.hw).toFloat(),
                        (kb.bot - (kb.bot - kb.top) * win - pad).toFloat(),
                        (kb.cx + kb.hw).toFloat(), (kb.bot + pad).toFloat()
                    )
                } else null
                parts.add(
                    Prim(
                        path = kb.fill, fillHeart = true,
                        op = 0.92 * fade * ss((t - 1.96) / 0.05),
                        tf = tf, clip = clip
                    )
                )
            }
            // штрихи букв, гаснут вместе с заливкой
            val wipe = fade * (1.0 - 0.55 * loose)
            // This uses writeT - 0.04, like uL, so the left stroke's glow stays in step with its pen.
            parts.addAll(inkPrims(kb.sL, 0.0, uL, wipe, tf, glow(kb.sL, writeT - 0.04), pool = pool))
            // The right stroke uses writeT unshifted, matching uR. With loose at 1, the strokes
            // keep 45% of fade.
            parts.addAll(inkPrims(kb.sR, 0.0, uR, wipe, tf, glow(kb.sR, writeT), pool = pool))
            parts
        }
    }

    /**
     * tsk is the time since the stroke's start: the first factor's argument reaches 1 at 0.05 s,
     * and the second's runs from 0 at p.d to 1 at p.d + 0.16.
     */
    private fun glow(p: StrokeT, tsk: Double): Double {
        // вспышка пера в начале штриха, гаснет после его окончания
        return ss(tsk / 0.05) * (1.0 - ss((tsk - p.d) / 0.16))
    }
}
