/*
 * Builds one animation frame for a given time t. It places the figure through EdgeT and fills an
 * FxPose with arm, face, gaze, blink and heart channels, most of them keyed over time through ch
 * and k. It also returns a ring value and a deferred draw lambda. The lambda builds primitives
 * from the layout g: first a cord, then a stroke that follows the hand, a dashed overlay with a
 * bright head, and a heart fill with its outline.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.floor
import kotlin.math.min
import ru.valvotra.vpn.ui.compose.eimi.Svg

object EdgeKC : EdgeVariant(id = "edge_kC", dur = 3.9, te = 3.3, kind = true, hero = 2.8) {
    override val hapt = listOf(0.13 to "grip", 1.08 to "touch", 2.08 to "click", 2.14 to "rise", 2.6 to "beat", 2.92 to "swish", 3.38 to "swish")

    override fun frame(t: Double, l: Lay3): EdgeFrame {
        val w = l.w; val h = l.h; val s = l.s0; val g = l.kC; val st = g.st
        val iM = 0.03
        val hT = 1.08
        // d is the time since the touch at 1.08 s, and the stroke is sampled from it. At t = 1.5,
        // the hand targets the stroke at 0.47 s, while the cord ends at 0.36 s.
        val d = t - hT
        val scale = ch(0.84, t, k(0.42, 1.1, 0.72, 7.0), k(te, 0.84, 1.0, 8.0))
        val ein = edgeIn(t, s, iM, 0.42, w * 0.3, te, 0.7, 7.0, -4.0, wb = 7.0)
        val y = h * 0.8
        // The rotation adds 4 × stepResp, which starts at 0.85 s, on top of the edgeIn angle.
        val gv = EdgeT(ein.x, y, ein.er + 4 * stepResp(t - 0.85, 0.8, 8.0), s * scale)

        val b = FxPose()
        val fx = b.p
        kindBase(b, t)
        b.walk(walkAt(t, 0.44, 0.95), walkAt(t, 0.02 + te, te + 0.55))
        val tg = t - 0.95
        fx.crouch = kick(tg, 14.0) * 0.35
        val bodyTy = bodyTyOf(fx)
        val sample = ptAt(st, uAtTime(st, d + 0.05))

        val handX = grabX(t, iM)
        val handY = y - 30 * s
        val raise = ss((t - 0.45) / 0.15)
        val drop = ss((t - 0.9) / 0.15)
        val strong = arm(50.0, -30.0)
        var leadArmIdle = mixArm(armTo(gv, 1.0, handX, handY, bodyTy), strong, raise)
        // The idle arm reaches toward the grab point, then blends to the strong pose as t goes
        // from 0.45 to 0.6 s. From 0.9 to 1.05 s it blends toward g.b.
        leadArmIdle = mixArm(leadArmIdle, armTo(gv, 1.0, g.b[0], g.b[1], bodyTy), drop)
        val leadArmRun = armTo(gv, 1.0, sample.x, sample.y, bodyTy)
        // Both ramps span 0.04 s: one right after the touch and one from 2.06 to 2.10 s. The arm
        // tracks the stroke only between them.
        val runW = ss(d / 0.04) * (1.0 - ss((t - 2.06) / 0.04))
        val leadArmBase = mixArm(leadArmIdle, leadArmRun, runW)
        val wave = if (t > 3.02) waveArmFx(t - 3.02, 36.0, 0.9) else null
        val wv = wave != null
        // wk is 0 until 3.02 s, so before then the wave terms below drop out. wave!! is only
        // dereferenced when wv is true.
        val wk = if (wv) wave!!.k else 0.0
        val leadArm = mixArm(leadArmBase, arm(36.0, -10.0), ss((t - 2.9) / 0.15))

        // Look at the stroke tip while drawing, then at the shape's centre
        val cx = if (t < 2.1) sample.x else g.cx
        val cy = if (t < 2.1) sample.y else g.cy
        val fG = gazeTo(gv, cx, cy, w)
        // Gaze is weighted in after the crouch at 0.95 s and weighted out from 2.85 s, so outside
        // that span fx.gx and fx.gy go toward 0.
        val wGz = ss(tg / 0.15) * (1.0 - ss((t - 2.85) / 0.2))

        val bl = blinksFx(t, listOf(0.55 to "normal", 2.9 to "slow"))

        fx.armR = lerpD(leadArm.deg, if (wv) wave!!.deg else 0.0, wk)
        fx.elbowR = lerpD(leadArm.elbow, if (wv) wave!!.elbow else 0.0, wk)
        fx.extR = leadArm.ext * (1.0 - wk)
        fx.wristR = if (wv) wave!!.wrist else 0.0
        fx.armL = ch(14.0, t, k(2.6, 34.0, 0.55, 9.0), k(3.0, 14.0, 0.8, 8.0))
        fx.elbowL = ch(0.0, t, k(2.6, -40.0, 0.55, 9.0), k(3.0, 0.0, 0.8, 8.0))
        fx.gripR = ch(1.0, t, k(0.1, 0.12, 0.6, 22.0), k(2.9, 0.4, 1.0, 12.0))
        fx.surprise = ch(0.55, t, k(0.45, 0.0, 1.0, 8.0))
        fx.aha = ch(0.0, t, k(2.58, 1.0, 1.0, 14.0), k(2.9, 0.0, 1.0, 8.0))
        fx.curious = ch(0.0, t, k(0.12, 0.6, 1.0, 9.0), k(0.5, 0.0, 1.0, 7.0))
        fx.focus = ch(0.0, t, k(1.05, 0.35, 1.0, 8.0), k(2.08, 0.0, 1.0, 8.0))
        fx.happy = ch(0.35, t, k(0.5, 0.55, 1.0, 8.0), k(2.6, 1.0, 1.0, 8.0))
        fx.cheeks = ch(0.3, t, k(2.6, 1.0, 1.0, 6.0))
        fx.gx = fG[0] * wGz; fx.gy = fG[1] * wGz
        fx.tilt = ch(0.0, t, k(0.12, 9.0, 0.6, 9.0), k(0.5, 0.0, 1.0, 7.0))
        fx.neck = ch(0.45, t, k(1.0, 0.6, 0.6, 8.0), k(2.9, 0.45, 0.7, 8.0))
        blinkInto(b, bl)
        fx.heartScale = 1.0 + beatFx(t - 2.62) * 0.2
        fx.hGlow = ch(0.5, t, k(2.6, 1.0, 1.0, 6.0))
        val ring = ch(0.0, t, k(0.0, 1.0, 1.0, 11.0), k(te + 0.25, 0.0, 1.0, 7.0))
        return EdgeFrame(gv, b, ring, draw = { hD, pool ->
            val p = mutableListOf<Prim>()
            val l0 = doubleArrayOf(hD.rHubX, hD.rHubY)
            val cw = g.cw
            // Before the touch the cord sags from its end to the hand; afterwards it follows the drawn stroke
            val pts = if (t < hT) quadPts(g.e, sagCtrl(g.e, l0, 0.22), l0, 22)
            else {
                // e is a fractional stroke index. After g.lead, the whole points up to floor(e)
                // are copied, and then the interpolated point q is added, so the cord ends between
                // samples.
                val e = idxAt(st, uAtTime(st, d - 0.06)); val q = sampleAt(st, e)
                val bmp = g.lead.toMutableList()
                for (i in 0..floor(e).toInt()) bmp.add(st.pts[i])
                val qp = doubleArrayOf(q.x, q.y)
                bmp.add(qp)
                // Until 2.9 s, the cord sags from q back to the hub. drop(1) skips the point that
                // would repeat qp.
                if (t < 2.9) bmp.addAll(quadPts(qp, sagCtrl(qp, l0, 0.25), l0, 8).drop(1))
                bmp
            }
            val poly = Poly(pts)
            val pc = poly.len * (1.0 - c01((t - 2.9) / 0.3) * c01((t - 2.9) / 0.3))
            val dll = pool.take()
            if (polyline(polySub(poly, 0.0, pc), dll)) p.addAll(cordPrims(dll, cw))
            val fill = pc
            val sh = poly.len * c01((t - 2.14) / 0.44)
            if (t > 2.14 && fill > 1.0) {
                val dfl = pool.take()
                if (polyline(polySub(poly, 0.0, min(sh, fill)), dfl)) p.add(Prim(path = dfl, stroke = Svg.rgb("#00FFA3"), sw = cw * 0.3, op = 0.9, cap = true, dash = floatArrayOf((1.3 * cw).toFloat(), (cw * 0.9).toFloat())))
                if (t < 2.62) {
                    val dh = pool.take()
                    // A bright head 7 × cw long trails the growing end until 2.62 s.
                    if (polyline(polySub(poly, sh - 7 * cw, sh), dh)) p.add(Prim(path = dh, stroke = Svg.rgb("#E9FFF6"), sw = cw * 0.55, op = 1.0, cap = true))
                }
            }
            if (t > 2.56) {
                val rise = c01((t - 2.98) / 0.4)
                val k = (1.0 + beatFx(t - 2.62) * 0.07) * (1.0 + 0.9 * rise * rise)
                val fa = ss((t - 2.58) / 0.07) * (1.0 - ss((t - 3.06) / 0.3))
                // ty equals −0.04·h·rise², so at rise = 1 the heart lifts by 0.04·h, and k has
                // grown by 1.9×.
                val ty = rise * (-0.04 * h * rise)
                p.add(Prim(path = g.fill, fillHeart = true, op = fa * 0.92, tf = tfAbout(g.cx, g.cy, (stepResp(t - 2.58, 0.55, 13.0) * 0.8 + 0.2) * k, 0.0, ty)))
                // The outline shares the transform k and ty, and fades in after 2.9 s.
                p.add(Prim(path = g.fill, stroke = Svg.rgb("#FFE3A8"), sw = 1.2, op = fa * 0.8 * ss((t - 2.9) / 0.1), tf = tfAbout(g.cx, g.cy, k, 0.0, ty)))
            }
            p
        })
    }

}
