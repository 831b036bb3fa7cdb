/*
 * Draws one animation frame of the character onto a Compose DrawScope by stacking canvas
 * transforms and then filling or stroking shapes taken from an EimiArt instance. drawEimi maps
 * sprite coordinates to pixels and then calls the part painters back to front. Each painter reads
 * its numbers from the Pose and wraps its shapes in its own nested save, transform and restore.
 * EimiArt is shared mutable state: several of its Path objects (leg, forearm, neck, stalks,
 * eyelids) are reset and rebuilt from pose data on each call, so each must be drawn before the
 * next rebuild overwrites it. Each save is paired with a restore in a finally block that also puts
 * the context size back, and two inline helpers at the end run a block with a circle or rectangle
 * cut out of the clip.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Полный кадр Эими. Порядок отрисовки (задняя → передняя): ноги, дальние руки, шея, торс+сердце,
 * ближние руки, голова+глаза. Трансформ спрайта — translate(x0·px, y0·px) ∘ scale(sx·px, sy·px)
 * ∘ translate(-32, -anchorY). [flagDrawer] рисует флаг по его идентификатору в прорези сердца.
 */
fun DrawScope.drawEimi(
    p: Pose,
    f: EimiEngine.Frame,
    acc: Color,
    art: EimiArt,
    flagDrawer: DrawScope.(String?) -> Unit,
    px: Float
) {
    // Размер контекста сохраняем и возвращаем вместе с состоянием канваса.
    val dctx = drawContext
    // The size is captured before any transform and written back in finally together with the
    // canvas restore, so the caller gets its entry size back even if a part painter throws.
    val outerSize = dctx.size
    dctx.canvas.save()
    try {
        // Transforms act on later drawing in reverse call order, so a sprite point X lands at
        // x0·px + sx·px·(X − 32) and Y at y0·px + sy·px·(Y − anchorY); e.g. x0=10, sx=1, px=2,
        // X=40 gives 20 + 16 = 36 px.
        dctx.transform.translate((f.x0 * px).toFloat(), (f.y0 * px).toFloat())
        dctx.transform.scale((f.sx * px).toFloat(), (f.sy * px).toFloat(), Offset.Zero)
        dctx.transform.translate(-32f, -f.anchorY.toFloat())

        drawLegs(p, acc, art)
        // Each arm is drawn exactly once, either here behind the neck and torso or after the
        // torso, depending on its front flag.
        if (!p.armR.front) drawArm(p.armR, acc, art)
        if (!p.armL.front) drawArm(p.armL, acc, art)
        drawNeck(p, acc, art)
        drawTorso(p, acc, art, flagDrawer)
        if (p.armR.front) drawArm(p.armR, acc, art)
        if (p.armL.front) drawArm(p.armL, acc, art)
        drawHead(p, acc, art)
    } finally {
        dctx.canvas.restore()
        dctx.size = outerSize
    }
}

// ───────────────────────────── НОГИ ─────────────────────────────

private fun DrawScope.drawLegs(pose: Pose, acc: Color, art: EimiArt) {
    // Первая стопа отражена локально (scale(-1,1)), вторая — без зеркала.
    pose.legs.forEachIndexed { i, l ->
        val leg = art.leg
        // The single art.leg path serves both legs, so it is reset, rebuilt and stroked before the
        // loop moves on: a quadratic from the hip through control point (kx, ky) to (fx, ay).
        leg.reset(); leg.moveTo(l.hipX.toFloat(), l.hipY.toFloat()); leg.quadraticTo(l.kx.toFloat(), l.ky.toFloat(), l.fx.toFloat(), l.ay.toFloat())
        stroke(leg, EimiArt.LEG, 4.2f, cap = StrokeCap.Round)

        val mir = if (i == 0) -1f else 1f // 0 — зеркально, 1 — как есть
        val dctx = drawContext
        val outer = dctx.size
        dctx.canvas.save()
        try {
            // Foot frame: origin at (footX, footY), rotated by rot degrees, then scaled by (scX,
            // scY), all about that origin.
            dctx.transform.translate(l.footX.toFloat(), l.footY.toFloat())
            dctx.transform.rotate(l.rot.toFloat(), Offset.Zero)
            dctx.transform.scale(l.scX.toFloat(), l.scY.toFloat(), Offset.Zero)
            // зеркало по X только для первой стопы
            val origin = Offset.Zero
            val dctx2 = drawContext
            val outer2 = dctx2.size
            // The inner save isolates the mirror, so the dark line drawn after it uses the
            // unmirrored foot frame; that line runs from −6.2 to 6.2, so it looks the same either
            // way.
            dctx2.canvas.save()
            try {
                dctx2.transform.scale(mir, 1f, origin)

                val foot = art.foot
                fill(foot, Svg.linear(art.footBox, 0f, 0f, 0f, 1f, *EimiArt.C_BODY))
                stroke(art.foot, acc, 1.1f, join = StrokeJoin.Round)
            } finally {
                dctx2.canvas.restore(); dctx2.size = outer2
            }
            line(-6.2f, -0.8f, 6.2f, -0.8f, Color.Black, 1f, 0.35f)
        } finally {
            dctx.canvas.restore(); dctx.size = outer
        }
    }
}

// ───────────────────────────── РУКИ ─────────────────────────────

private fun DrawScope.drawArm(armPose: ArmPose, acc: Color, art: EimiArt) {
    // The upper arm is a wide sleeve from shoulder (sx, sy) to elbow (ex, ey). The narrower accent
    // forearm path then retraces that segment and continues to the hand (hx, hy), so it shows on
    // top of the sleeve's centre.
    line(armPose.sx.toFloat(), armPose.sy.toFloat(), armPose.ex.toFloat(), armPose.ey.toFloat(), EimiArt.SLEEVE, 3.8f, cap = StrokeCap.Round)
    val forearm = art.arm
    forearm.reset()
    forearm.moveTo(armPose.sx.toFloat(), armPose.sy.toFloat()); forearm.lineTo(armPose.ex.toFloat(), armPose.ey.toFloat()); forearm.lineTo(armPose.hx.toFloat(), armPose.hy.toFloat())
    stroke(forearm, acc, 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Elbow joint: a filled circle and then an accent ring of the same radius.
    circle(armPose.ex.toFloat(), armPose.ey.toFloat(), 1.3f, EimiArt.HAND)
    circleStroke(armPose.ex.toFloat(), armPose.ey.toFloat(), 1.3f, acc, 0.5f)

    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        // The hand is drawn in a local frame at (hx, hy) rotated by ang, so the finger paths are
        // in hand-relative coordinates.
        dctx.transform.translate(armPose.hx.toFloat(), armPose.hy.toFloat())
        dctx.transform.rotate(armPose.ang.toFloat(), Offset.Zero)
        circle(0f, 0f, 1.9f, EimiArt.HAND)
        circleStroke(0f, 0f, 1.9f, acc, 0.6f)
        // Пальцы поворачиваются на свои углы f1 / f2 вокруг кисти.
        run {
            val a1 = armPose.f1.toFloat()
            val o1 = Offset.Zero
            val dctx1 = drawContext
            val outer1 = dctx1.size
            dctx1.canvas.save()
            try {
                // f1 adds to ang because it is applied inside the hand frame; the separate save
                // keeps f1 from carrying over to finger2.
                dctx1.transform.rotate(a1, o1)
                stroke(art.finger1, acc, 1.8f, cap = StrokeCap.Round)
            } finally {
                dctx1.canvas.restore(); dctx1.size = outer1
            }
        }
        run {
            val a2 = armPose.f2.toFloat()
            val o2 = Offset.Zero
            val dctx2 = drawContext
            val outer2 = dctx2.size
            dctx2.canvas.save()
            try {
                dctx2.transform.rotate(a2, o2)
                stroke(art.finger2, acc, 1.8f, cap = StrokeCap.Round)
            } finally {
                dctx2.canvas.restore(); dctx2.size = outer2
            }
        }
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

// ───────────────────────────── ШЕЯ ─────────────────────────────

private fun DrawScope.drawNeck(pose: Pose, acc: Color, art: EimiArt) {
    val n = art.neck
    // The neck runs from (cx0, cy0) through the joint to (headX, knobY), where the knob circle is
    // drawn at the end.
    n.reset(); n.moveTo(pose.cx0.toFloat(), pose.cy0.toFloat()); n.lineTo(pose.jointX.toFloat(), pose.jointY.toFloat()); n.lineTo(pose.headX.toFloat(), pose.knobY.toFloat())
    stroke(n, EimiArt.NECK, 2.4f, cap = StrokeCap.Round)
    // The same path is stroked again, thinner and semi-transparent, over the base stroke.
    stroke(n, Svg.rgb("#9fb3a8", 0.45f), 0.6f, cap = StrokeCap.Round)
    circle(pose.jointX.toFloat(), pose.jointY.toFloat(), 1.7f, EimiArt.JOINT)
    circleStroke(pose.jointX.toFloat(), pose.jointY.toFloat(), 1.7f, acc, 0.6f)
    val stalks = art.stalks
    stalks.reset()
    // Each stalks entry is read as x1, y1, x2, y2 from indices 0 to 3, and all segments share one
    // path and one stroke. An entry shorter than four values throws, and an empty list leaves the
    // path empty.
    pose.stalks.forEach { ds -> stalks.moveTo(ds[0].toFloat(), ds[1].toFloat()); stalks.lineTo(ds[2].toFloat(), ds[3].toFloat()) }
    stroke(stalks, EimiArt.NECK, 1.8f, cap = StrokeCap.Round)
    circle(pose.headX.toFloat(), pose.knobY.toFloat(), 2f, EimiArt.JOINT)
    circleStroke(pose.headX.toFloat(), pose.knobY.toFloat(), 2f, Svg.rgb("#0b120e"), 0.4f)
}

// ───────────────────────────── ТОРС + СЕРДЦЕ ─────────────────────────────

private fun DrawScope.drawTorso(pose: Pose, acc: Color, art: EimiArt, flagDrawer: DrawScope.(String?) -> Unit) {
    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        // The torso is offset by (sh, ty) and then scaled by (sxb, sy) and rotated by rot about
        // the pivot (32, 70). Because scale is called before rotate, points are rotated first and
        // scaled afterwards.
        dctx.transform.translate(pose.sh.toFloat(), pose.ty.toFloat())
        dctx.transform.translate(32f, 70f)
        dctx.transform.scale(pose.sxb.toFloat(), pose.sy.toFloat(), Offset.Zero)
        dctx.transform.rotate(pose.rot.toFloat(), Offset.Zero)
        dctx.transform.translate(-32f, -70f)

        // Задний слой корпуса со смещением (2, -1.6).
        run {
            // The back layer is shifted by a translate and its exact inverse instead of a save;
            // the finally undoes the shift even if the fill throws.
            drawContext.transform.translate(2f, -1.6f)
            try {
                fill(art.body, Svg.linear(art.bodyBox, 0f, 0f, 0f, 1f, *EimiArt.C_BACK))
            } finally {
                drawContext.transform.translate(-2f, 1.6f)
            }
        }
        // Body layers: gradient fill, accent outline, then a second gradient fill over the same
        // body path.
        fill(art.body, Svg.linear(art.bodyBox, 0f, 0f, 0f, 1f, *EimiArt.C_BODY))
        stroke(art.body, acc, 1.8f, join = StrokeJoin.Round)
        fill(art.body, Svg.linear(art.bodyBox, 0f, 0f, 1f, 0f, *EimiArt.C_SUN))

        // козырёк
        fill(art.lid, Svg.linear(art.lidBox, 0f, 0f, 0f, 1f, *EimiArt.C_LID))
        line(18.4f, 48.6f, 45.6f, 48.6f, Color.Black, 0.6f, 0.4f)
        val shineDx = pose.shineDx.toFloat()
        // The shine is shifted sideways by shineDx, with the same translate-and-undo pattern.
        drawContext.transform.translate(shineDx, 0f)
        try {
            rectFill(20.4f, 50f, 5.2f, 1.2f, Color.White, alpha = 0.07f)
        } finally {
            drawContext.transform.translate(-shineDx, -0f)
        }
        circle(20.6f, 46.9f, 0.6f, Svg.rgb("#7f9087"), 0.8f)
        circle(43.4f, 46.9f, 0.6f, Svg.rgb("#7f9087"), 0.8f)

        // эмблема
        fill(art.emblem, Svg.rgb("#06120c"), alpha = 0.41250002f)
        stroke(art.emblem, acc, 0.9f, alpha = 0.75f, join = StrokeJoin.Round)

        // Окно с тремя шестернями, обрезанное по gearWindow.
        roundRect(22f, 63.4f, 20f, 5f, 2f, Svg.rgb("#040b08"))
        roundRectStroke(22f, 63.4f, 20f, 5f, 2f, Svg.rgb("#0a1611"), 0.5f)
        run {
            val gclip = art.gearWindow
            clipPath(gclip) {
                rectFill(22f, 63.4f, 20f, 5f, Svg.rgb("#FFB25B"), alpha = 0.1f)
                for (i in 0..2) {
                    // The middle gear turns by gear degrees and the outer two by 22.5 − 1.5·gear,
                    // which is the opposite direction at 1.5 times the rate; e.g. gear=10 gives
                    // 10° and 7.5°. Centres come from GEAR_X[i] and the shared GEAR_Y.
                    val ang = if (i == 1) pose.gear else (22.5 - pose.gear * 1.5)
                    val ga = ang.toFloat()
                    val dctxG = drawContext
                    val outerG = dctxG.size
                    dctxG.canvas.save()
                    try {
                        dctxG.transform.translate(EimiGeom.GEAR_X[i].toFloat(), EimiGeom.GEAR_Y.toFloat())
                        dctxG.transform.rotate(ga, Offset.Zero)
                        fill(art.gears[i], Svg.rgb(if (i == 1) "#c9a35c" else "#8f9c94"))
                        stroke(art.gears[i], Svg.rgb("#2a2216"), 0.25f)
                        circle(0f, 0f, if (i == 1) 1.3f else 0.9f, Svg.rgb("#1a1f1c"))
                        circle(0f, 0f, 0.4f, if (i == 1) Svg.rgb("#ffe3a8") else Svg.rgb("#d6e2db"))
                    } finally {
                        dctxG.canvas.restore(); dctxG.size = outerG
                    }
                }
                line(22.8f, 64.3f, 41.2f, 64.3f, Color.White, 0.6f, 0.16f)
            }
        }
        roundRectStroke(22f, 63.4f, 20f, 5f, 2f, acc, 0.5f, 0.55f)

        // Cheek alpha is 0.7·cheeks, e.g. 0.5 gives 0.35; at 0.001 or below nothing is drawn.
        if (pose.cheeks > 0.001) {
            ellipse(21.6f, 55f, 1.8f, 1f, EimiArt.CHEEK, alpha = (pose.cheeks * 0.7).toFloat())
            ellipse(42.4f, 55f, 1.8f, 1f, EimiArt.CHEEK, alpha = (pose.cheeks * 0.7).toFloat())
        }

        // The heart is drawn inside the torso transform, so it follows the body's offset, scale
        // and rotation.
        drawHeart(pose, acc, art, flagDrawer)
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

/**
 * Heart layers, back to front: dashed slot outline, glow, dark body with flag and highlight, two
 * glass halves, rim and shine. Each layer alpha except the body fill's own (which is pose.heart
 * itself) and the slot outline's goes through hA, so it is multiplied by pose.heart.
 */
private fun DrawScope.drawHeart(pose: Pose, acc: Color, art: EimiArt, flagDrawer: DrawScope.(String?) -> Unit) {
    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        // The heart point (32, 50) lands at (32, 55.2) at scale 0.6; e.g. (42, 50) maps to (38,
        // 55.2).
        dctx.transform.translate(32f, 55.2f)
        dctx.transform.scale(0.6f, 0.6f, Offset.Zero)
        dctx.transform.translate(-32f, -50f)

        // The slot outline is drawn before the early return, so it stays visible when heart is 0.
        if (pose.slotA > 0.001) {
            stroke(art.heart, acc, 1.2f, alpha = pose.slotA.toFloat(),
                dash = Svg.dash(2f, 2f, 0f))
        }
        val heartA = pose.heart.toFloat()
        // Returning inside try still runs the finally, so the canvas is restored.
        if (heartA <= 0.001f) return

        // hA scales a layer alpha by the heart alpha; e.g. heart 0.5 and glowA 0.8 give 0.4.
        fun hA(v: Double) = (v * heartA).toFloat()

        // 1. свечение-гало, масштаб glowScale
        run {
            val glowScale = pose.glowScale.toFloat()
            val dgl = drawContext
            val outerGl = dgl.size
            dgl.canvas.save()
            try {
                dgl.transform.translate(32f, 50f)
                dgl.transform.scale(glowScale, glowScale, Offset.Zero)
                dgl.transform.translate(-32f, -50f)
                // Only the glow alpha is clamped to [0, 1]; the other hA results are passed on
                // unclamped.
                drawCircle(
                    brush = Svg.radial(art.glowBox, 0.5f, 0.5f, 0.5f, *EimiArt.C_HGLOW),
                    radius = 11f,
                    center = Offset(32f, 50f),
                    alpha = hA(pose.glowA).coerceIn(0f, 1f)
                )
            } finally {
                dgl.canvas.restore(); dgl.size = outerGl
            }
        }

        // 2. тело сердца, масштаб heartScale
        val heartScale = pose.heartScale.toFloat()
        val drawCtx = drawContext
        val outer1 = drawCtx.size
        drawCtx.canvas.save()
        try {
            // The body scales by heartScale about (32, 50), independently of glowScale, so glow
            // and body can pulse separately.
            drawCtx.transform.translate(32f, 50f)
            drawCtx.transform.scale(heartScale, heartScale, Offset.Zero)
            drawCtx.transform.translate(-32f, -50f)
            run {
                val heartPath = art.heart
                val outer = drawContext.size
                drawContext.canvas.save()
                try {
                    // Clipping to the heart keeps the flag and its highlight inside the heart
                    // outline.
                    drawContext.transform.clipPath(heartPath, ClipOp.Intersect)
                    fill(art.heart, Svg.rgb("#3a1c0c"), alpha = heartA)

                    // 3. флаг в прорези сердца и подсветка поверх него
                    if (pose.flag.isNotEmpty() && pose.hfA > 0.001) {
                        val dctxFs = drawContext
                        val outerFs = dctxFs.size
                        dctxFs.canvas.save()
                        try {
                            // The layer bounds (−1, −1)–(31, 21) used by drawFlagWithAlpha
                            // therefore cover x 23.04 to 40.96 and y 43.37 to 57.23 in heart
                            // coordinates.
                            dctxFs.transform.translate(23.6f, 44f)
                            dctxFs.transform.scale(0.56f, 0.63f, Offset.Zero)
                            drawFlagWithAlpha(flagDrawer, pose.flag, hA(pose.hfA))
                        } finally {
                            dctxFs.canvas.restore(); dctxFs.size = outerFs
                        }
                        // Highlight alpha = heart·(0.35 + 0.65·max(hfA, hOpen)); e.g. heart 1, hfA
                        // 0.4, hOpen 0.2 gives 0.61.
                        fill(art.heart, Svg.radial(art.heartBox, 0.5f, 0.42f, 0.7f, *EimiArt.C_HLIGHT),
                            alpha = hA((maxOf(pose.hfA, pose.hOpen) * 0.65) + 0.35))
                    }
                } finally {
                    drawContext.canvas.restore(); drawContext.size = outer
                }
            }
            run {
                val glassA = hA(pose.glass)
                val flip = pose.sw.toFloat()

                // Each glass half has its own clip and pivot x (24.6 left, 39.4 right), so each
                // half squeezes toward its own centre.
                listOf(art.heartClipL to 24.6f, art.heartClipR to 39.4f).forEach { (clip, cx) ->
                    // Сжатие половины стекла по X через scale(sw, 1) относительно cx.
                    val outerHalf = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.translate(cx, 0f)
                        // sw 1 draws the half unchanged, 0 collapses it onto x = cx, and a
                        // negative value mirrors it; e.g. sw 0.5 moves x=30 in the right half to
                        // 39.4 + 0.5·(30 − 39.4) = 34.7.
                        drawContext.transform.scale(flip, 1f, Offset.Zero)
                        drawContext.transform.translate(-cx, -0f)
                        val layerClip = clip
                        clipPath(layerClip) {
                            fill(
                                art.heart,
                                Svg.radial(art.heartBox, 0.42f, 0.34f, 0.75f, *EimiArt.C_HEART),
                                alpha = glassA
                            )
                            // backsOn adds a second gradient inside the same clip with the same
                            // alpha.
                            if (pose.backsOn) {
                                fill(
                                    art.heart,
                                    Svg.linear(art.heartBox, 0f, 0f, 1f, 1f, *EimiArt.C_HBACK),
                                    alpha = glassA
                                )
                            }
                        }
                    } finally {
                        drawContext.canvas.restore(); drawContext.size = outerHalf
                    }
                }

                // Rim and shine are drawn after the heart clip is restored but still under
                // heartScale.
                if (pose.rimA > 0.001) stroke(art.heart, Svg.rgb("#FFE3A8"), 0.7f, alpha = hA(pose.rimA), join = StrokeJoin.Round)
                if (pose.shineA > 0.001) {
                    stroke(art.heartShine, Color.White, 0.9f, alpha = hA(pose.shineA * 0.7), cap = StrokeCap.Round)
                }
            }
        } finally {
            drawCtx.canvas.restore(); drawCtx.size = outer1
        }
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

/**
 * Рисует флаг через [flagDrawer]; при [a] < 0.995 — в нативном слое `saveLayerAlpha`
 * с альфой [a] в области (-1,-1,31,21).
 */
private fun DrawScope.drawFlagWithAlpha(
    flagDrawer: DrawScope.(String?) -> Unit,
    id: String?, a: Float
) {
    // A near-opaque alpha skips the offscreen layer and draws the flag directly.
    if (a >= 0.995f) { flagDrawer(id); return }
    val c = drawContext.canvas.nativeCanvas
    // Alpha 0..1 becomes 0..255, truncated, so a=0.5 gives 127. The bounds are in the current
    // transformed coordinates, and flag drawing outside them is cut off; restoreToCount pops the
    // layer and any saves flagDrawer left open.
    val count = c.saveLayerAlpha(-1f, -1f, 31f, 21f, (a * 255).toInt().coerceIn(0, 255))
    flagDrawer(id)
    c.restoreToCount(count)
}

// ───────────────────────────── ГОЛОВА + ГЛАЗА ─────────────────────────────

private fun DrawScope.drawHead(pose: Pose, acc: Color, art: EimiArt) {
    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        // Head frame at (headX, headY), rotated by tilt, so eye offsets are relative to the head.
        dctx.transform.translate(pose.headX.toFloat(), pose.headY.toFloat())
        dctx.transform.rotate(pose.tilt.toFloat(), Offset.Zero)
        // левый глаз отражён по X (sg = -1), правый — как есть (sg = 1)
        drawEye(pose.eyeL, -1f, acc, art)
        drawEye(pose.eyeR, 1f, acc, art)
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

/**
 * Пути ВЕРХНЕГО века: заливка от y = −15 до кривой века, кромка по кривой
 * и блик на единицу выше кромки.
 */
private fun lidUpper(art: EimiArt, yM: Double, bow: Double) {
    // lidCurve yields yE, the y at both corners x = −10.5 and 11.5, and yC, the y of both cubic
    // control points.
    val c = EimiGeom.lidCurve(yM, bow)
    val yE = c.yE.toFloat()
    val yC = c.yC.toFloat()
    val p = art.lidUF
    // The fill runs along the top edge at y = −15, down the right side to yE, and along the curve
    // back to the left corner before closing. The edge path repeats only the curve, left to right,
    // so only the curve gets stroked.
    p.reset(); p.moveTo(-10.5f, -15f); p.lineTo(11.5f, -15f); p.lineTo(11.5f, yE)
    p.cubicTo(4.5f, yC, -3.5f, yC, -10.5f, yE); p.close()
    val e = art.lidUE; e.reset(); e.moveTo(-10.5f, yE); e.cubicTo(-3.5f, yC, 4.5f, yC, 11.5f, yE)
    // тонкий блик чуть выше кромки века
    val h = art.lidUH; h.reset(); h.moveTo(-8f, yE - 1f); h.cubicTo(-3.5f, yC - 1f, 4.5f, yC - 1f, 9f, yE - 1f)
}

/**
 * Пути НИЖНЕГО века: заливка от кривой века до y = 15 и кромка по кривой.
 */
private fun lidLower(art: EimiArt, yM: Double, bow: Double) {
    val c = EimiGeom.lidCurve(yM, bow)
    val yE = c.yE.toFloat()
    val yC = c.yC.toFloat()
    val p = art.lidDF
    // Same construction as the upper lid, but the fill is bounded by y = 15 at the bottom.
    p.reset(); p.moveTo(-10.5f, 15f); p.lineTo(11.5f, 15f); p.lineTo(11.5f, yE)
    p.cubicTo(4.5f, yC, -3.5f, yC, -10.5f, yE); p.close()
    val e = art.lidDE; e.reset(); e.moveTo(-10.5f, yE); e.cubicTo(-3.5f, yC, 4.5f, yC, 11.5f, yE)
}

/**
 * The eye frame sits at offset (dx, dy) and is mirrored by sg, with droop and squash applied on
 * top. Inside it the painter draws the shell, the interior clipped to the eye, then the unclipped
 * shell highlight and ping, and finally the brow outside the droop and squash.
 */
private fun DrawScope.drawEye(e: EyePose, sg: Float, acc: Color, art: EimiArt) {
    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        dctx.transform.translate(e.dx.toFloat(), e.dy.toFloat())
        dctx.transform.scale(sg, 1f, Offset.Zero) // sg = ±1 — зеркало по X
        run {
            // Опускание (droop) и сжатие (k, kSq) глаза вокруг точки (0.5, 0).
            val dctx = drawContext
            val outer = dctx.size
            dctx.canvas.save()
            try {
                val droopPivot = Offset(0.5f, 0f)
                // Droop rotates about (0.5, 0), and k and kSq scale about the same point; since
                // rotate is called first, points are squashed before they are rotated.
                dctx.transform.rotate(e.droop.toFloat(), droopPivot)
                val squashDx = 0.5f
                val squashDy = 0f
                dctx.transform.translate(squashDx, squashDy)
                dctx.transform.scale(e.k.toFloat(), e.kSq.toFloat(), Offset.Zero)
                dctx.transform.translate(-squashDx, -squashDy)

                val shell = art.eye
                fill(shell, Svg.linear(art.eyeBox, 0f, 0f, 0f, 1f, *EimiArt.C_SHELL))
                stroke(art.eye, Svg.rgb("#40514a"), 0.5f)

                val outerEye = drawContext.size
                drawContext.canvas.save()
                try {
                    // Everything up to the matching restore is clipped to the eye outline, so the
                    // lid fills, which reach y = ±15, show only inside the eye.
                    drawContext.transform.clipPath(art.eye, ClipOp.Intersect)
                    drawCircle(
                        brush = Svg.radial(art.glassBox, 0.42f, 0.36f, 0.78f, *EimiArt.C_GLASS),
                        radius = 5.15f,
                        center = Offset(0.5f, 0f)
                    )

                    // радужка, смещённая на (irisX, irisY)
                    val irisCx = e.irisX.toFloat()
                    val irisCy = e.irisY.toFloat()
                    // The iris offset is undone before the glint offset is applied, so the glint
                    // position does not include irisX or irisY.
                    drawContext.transform.translate(irisCx, irisCy)
                    try {
                        drawCircle(
                            brush = Svg.radial(
                                art.irisBox,
                                0.5f,
                                0.5f,
                                0.5f,
                                *EimiArt.C_IRIS
                            ),
                            radius = 3.75f,
                            center = Offset(0.5f, 0f)
                        )
                        stroke(art.fibers, Svg.rgb("#dcfff1"),
                            width = 0.16f, alpha = 0.24f, cap = StrokeCap.Round)
                        // пунктирное кольцо вокруг зрачка
                        val sp = Svg.dash(0.55f, 0.38f, 0f)
                        circleStroke(
                            cx = 0.5f,
                            cy = 0f,
                            r = 2.1f,
                            color = Svg.rgb("#FFE3A8"),
                            width = 0.3f,
                            alpha = 0.6f,
                            dash = sp
                        )
                        circleStroke(0.5f, 0f, 3.72f, Svg.rgb("#02160f"), 0.6f)
                        // The pupil is drawn last inside the iris frame, over the rings, with
                        // radius pupilR.
                        circle(0.5f, 0f, e.pupilR.toFloat(), Svg.rgb("#020604"))
                    } finally {
                        drawContext.transform.translate(-irisCx, -irisCy)
                    }

                    val glintTx = e.glintX.toFloat()
                    val glintTy = e.glintY.toFloat()
                    drawContext.transform.translate(glintTx, glintTy)
                    try {
                        val glint = Offset(-1.25f, -2.15f)
                        val dctxG = drawContext
                        val outerG = dctxG.size
                        dctxG.canvas.save()
                        try {
                            // The main glint ellipse is rotated −28° about its own centre (−1.25,
                            // −2.15).
                            dctxG.transform.rotate(-28f, glint)
                            ellipse(-1.25f, -2.15f, 1.55f, 1.05f, Color.White, alpha = 0.95f)
                        } finally {
                            dctxG.canvas.restore(); dctxG.size = outerG
                        }
                        circle(2.45f, 1.85f, 0.56f, Color.White, alpha = 0.78f)
                        stroke(art.glintArc, Color.White, 0.5f, alpha = 0.13f, cap = StrokeCap.Round)
                    } finally {
                        drawContext.transform.translate(-glintTx, -glintTy)
                    }

                    // The lower lid is drawn before the upper one, so the upper lid covers it
                    // where they meet.
                    lidLower(art, e.yMl, e.bowL)
                    fill(art.lidDF, Svg.rgb("#a3b2aa"))
                    stroke(art.lidDE, Svg.rgb("#2f3d37"), 0.55f)
                    lidUpper(art, e.yMu, e.bowU)
                    val lidTilt = e.lt.toFloat()
                    val tiltPivot = Offset(0.5f, -1f)
                    // dctx here is the inner block's variable, which holds the same drawContext.
                    val outerLid = dctx.size
                    dctx.canvas.save()
                    try {
                        // The tilt lt rotates only the upper lid, about (0.5, −1).
                        dctx.transform.rotate(lidTilt, tiltPivot)
                        // The bounds are read after lidUpper rebuilt the path, so the gradient
                        // follows the current lid position instead of the previous eye's.
                        fill(art.lidUF, Svg.linear(art.lidUF.getBounds(), 0f, 0f, 0f, 1f, *EimiArt.C_LID_U))
                        stroke(art.lidUE, Svg.rgb("#17221d"), 0.85f)
                        stroke(
                            art.lidUH,
                            Color.White,
                            width = 0.4f,
                            alpha = 0.35f
                        )
                    } finally {
                        dctx.canvas.restore(); dctx.size = outerLid
                    }
                } finally {
                    drawContext.canvas.restore(); drawContext.size = outerEye
                }
                // The shell highlight comes after the eye clip is restored, so it can extend past
                // the outline; it still follows droop and squash.
                stroke(art.shellHi, Color.White, width = 0.55f, alpha = 0.7f, cap = StrokeCap.Round)
                // The ping ring has radius pingR and is skipped at alpha 0.001 or below.
                if (e.pingA > 0.001) circleStroke(
                    cx = 0.5f,
                    cy = 0f,
                    r = e.pingR.toFloat(),
                    color = acc,
                    width = 0.6f,
                    alpha = e.pingA.toFloat()
                )
            } finally {
                dctx.canvas.restore(); dctx.size = outer
            }
        }

        // бровь
        val dctxB = drawContext
        val outerB = dctxB.size
        dctxB.canvas.save()
        try {
            // The brow is drawn after the droop and squash restore, so it shares only the offset
            // and sg mirror. It is moved down by browY, rotated by browA and stretched vertically
            // by browArch.
            dctxB.transform.translate(0.4f, e.browY.toFloat())
            dctxB.transform.rotate(e.browA.toFloat(), Offset.Zero)
            dctxB.transform.scale(1f, e.browArch.toFloat(), Offset.Zero)
            run {
                val brow = art.brow
                fill(brow, Svg.linear(art.browBox, 0f, 0f, 0f, 1f, *EimiArt.C_BROW))
                stroke(art.brow, Svg.rgb("#06100c"), 0.3f)
                stroke(art.browHi, Svg.rgb("#cfe9dd"), 0.32f, 0.55f, cap = StrokeCap.Round)
                stroke(art.browAcc, acc, 0.26f, 0.7f)
            }
        } finally {
            dctxB.canvas.restore(); dctxB.size = outerB
        }
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

// ───── clip-помощники для draw-блока ─────

inline fun DrawScope.clipOutCircle(
    cx: Float, cy: Float, r: Float, crossinline block: DrawScope.() -> Unit
) {
    // A new oval Path is built on each call from the centre (cx, cy) and radius r.
    val p = Path().apply { addOval(Rect(cx - r, cy - r, cx + r, cy + r)) }
    val dctx = drawContext
    val outer = dctx.size
    dctx.canvas.save()
    try {
        // With ClipOp.Difference, block draws everywhere except inside the circle; crossinline
        // stops block from returning out of the caller, so the restore in finally always runs.
        dctx.transform.clipPath(p, ClipOp.Difference)
        block()
    } finally {
        dctx.canvas.restore(); dctx.size = outer
    }
}

inline fun DrawScope.clipOutRect(
    l: Float, t: Float, r: Float, b: Float, crossinline block: DrawScope.() -> Unit
) {
    val outer = drawContext.size
    drawContext.canvas.save()
    try {
        // Same as clipOutCircle but excluding the rectangle (l, t)–(r, b), with no Path needed.
        drawContext.transform.clipRect(l, t, r, b, ClipOp.Difference)
        block()
    } finally {
        drawContext.canvas.restore(); drawContext.size = outer
    }
}
