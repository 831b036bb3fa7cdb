/*
 * Draws an animated figure onto a Compose DrawScope from a Pose, an accent colour, the shared
 * EimiArt paths and the FxArt effect paths, with FxHooks supplying emerge scales, torso opacity
 * and fist overlays. drawEimiFx fixes the paint order: legs, back arms, neck, torso with its
 * heart, front arms, then the head with both eyes. drawFistsOnTop is a separate pass for EDGE
 * fists drawn over the finished figure. Most helpers reset and rebuild mutable Path objects held
 * in art or fx just before stroking them, so those objects are per-draw scratch state that every
 * call overwrites. The body contour's PathMeasure is cached in fx the first time a partial contour
 * is needed.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import android.graphics.PathMeasure
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import ru.valvotra.vpn.ui.compose.eimi.ArmPose
import ru.valvotra.vpn.ui.compose.eimi.EimiArt
import ru.valvotra.vpn.ui.compose.eimi.EimiGeom
import ru.valvotra.vpn.ui.compose.eimi.EyePose
import ru.valvotra.vpn.ui.compose.eimi.Pose
import ru.valvotra.vpn.ui.compose.eimi.Svg.dash
import ru.valvotra.vpn.ui.compose.eimi.Svg.linear
import ru.valvotra.vpn.ui.compose.eimi.Svg.radial
import ru.valvotra.vpn.ui.compose.eimi.Svg.rgb
import ru.valvotra.vpn.ui.compose.eimi.circle
import ru.valvotra.vpn.ui.compose.eimi.circleStroke
import ru.valvotra.vpn.ui.compose.eimi.ellipse
import ru.valvotra.vpn.ui.compose.eimi.fill
import ru.valvotra.vpn.ui.compose.eimi.line
import ru.valvotra.vpn.ui.compose.eimi.rectFill
import ru.valvotra.vpn.ui.compose.eimi.roundRect
import ru.valvotra.vpn.ui.compose.eimi.roundRectStroke
import ru.valvotra.vpn.ui.compose.eimi.stroke
import kotlin.math.max

/**
 * Builds four open quadratic curves, each the same base curve turned by a further quarter turn
 * about the origin; each moveTo starts a separate subpath, so the curves are never joined or
 * closed.
 */
fun veinPath(): Path {
    val path = Path()
    for (i in 0..3) {
        // i = 0..3 gives angles of 0, π/2, π and 3π/2; cos and sin come out as near-zero doubles
        // rather than exact zeros, so the rotated points carry tiny rounding noise.
        val radians = i * kotlin.math.PI / 2
        val cos = kotlin.math.cos(radians)
        val sin = kotlin.math.sin(radians)

        // Helper для преобразований одной точки
        fun rx(an: Double, rd: Double) = (an * cos - rd * sin).toFloat()
        fun ry(an: Double, rd: Double) = (an * sin + rd * cos).toFloat()

        // rx/ry rotate the point (an, rd) by the current angle. For i = 0 the curve runs from
        // (0.9, -3.4) through control (0.9, -0.9) to (3.4, -0.9); for i = 1 the start becomes
        // (0·0.9 + 3.4, 0.9 - 0) = (3.4, 0.9).
        val start_x = rx(0.9, -3.4);
        val start_y = ry(0.9, -3.4)

        val ct_x = rx(0.9, -0.9);
        val ct_y = ry(0.9, -0.9)

        val end_x = rx(3.4, -0.9);
        val end_y = ry(3.4, -0.9)

        path.moveTo(start_x, start_y)
        path.quadraticTo(ct_x, ct_y, end_x, end_y)
    }
    return path
}

/**
 * Paint order decides overlap: anything drawn later covers what was drawn earlier, so back arms
 * sit under the torso, front arms over it, and the head over everything.
 */
fun DrawScope.drawEimiFx(
    p: Pose,
    acc: Color,
    art: EimiArt,
    fx: FxArt,
    h: FxHooks,
) {
    // Each emerge factor is clamped to at least 0.001 before it is used as a scale, so a factor of
    // zero shrinks a part to a sliver and never to an exact zero scale.
    val em  = h.emerge
    val ty  = p.ty
    // Neck and head both scale about (32, headCy + 1); with ty = 0 that pivot is (32, 46.6).
    val headCy = ty + 45.6

    // A hand is in front when either the pose or the hook says so; the same flag picks exactly one
    // of the two passes, so each arm is drawn once.
    val handFrontR = p.armR.front || h.frontR
    val handFrontL = p.armL.front || h.frontL

    // legs
    withTransform({
        // The translate, scale, translate sandwich scales about the hip line at (32, 68 + ty).
        // Width follows legs·0.4 + 0.6 and height follows legs, so legs = 0.5 gives 0.8 × 0.5, and
        // legs = 0 keeps 0.6 of the width while the height collapses to 0.001.
        translate(32f, (68 + ty).toFloat())
        scale(max(0.001, em.legs * 0.4 + 0.6).toFloat(), max(0.001, em.legs).toFloat(), Offset.Zero)
        translate(-32f, (-68 - ty).toFloat())
    }) { drawLegsFx(p, acc, art) }

    // задние руки — под телом
    if (!handFrontR) drawArmFx(p.armR, 1.0,  em.armR, ty, acc, art, fx, if (!h.fistsOnTop) h.fistR else null, h)
    // A fist is passed into the arm only when fistsOnTop is false; otherwise the arm gets null and
    // the fist is left to drawFistsOnTop.
    if (!handFrontL) drawArmFx(p.armL, -1.0, em.armL, ty, acc, art, fx, if (!h.fistsOnTop) h.fistL else null, h)

    // neck
    withTransform({
        // The same pivot and factors as the head transform below, so neck and head grow together.
        translate(32f, (headCy + 1).toFloat())
        scale(max(0.001, em.headX).toFloat(), max(0.001, em.headY).toFloat(), Offset.Zero)
        translate(-32f, (-headCy - 1).toFloat())
    }) { drawNeckFx(p, acc, art) }

    // torso: прозрачность — через alpha-слой
    if (h.torsoA < 0.995) {
        // saveLayerAlpha renders the torso into an offscreen layer over the fixed rectangle (-40,
        // 30)–(104, 90) and blends it once at the given alpha, so overlapping fills inside the
        // torso do not show through one another. Torso drawing outside that rectangle is cut off.
        // torsoA is passed through c01, then multiplied by 255 and truncated to an int. At 0.995
        // or above the layer is skipped and the torso is drawn directly.
        val nc = drawContext.canvas.nativeCanvas
        val n  = nc.saveLayerAlpha(
            -40f, 30f, 104f, 90f,
            (c01(h.torsoA) * 255).toInt()
        )
        drawTorsoFx(p, acc, art, fx, em.stroke, h)
        // Restoring to the saved count composites the layer; every save needs this matching
        // restore, or later drawing would stay inside the layer.
        nc.restoreToCount(n)
    } else {
        drawTorsoFx(p, acc, art, fx, em.stroke, h)
    }

    // передние руки — поверх корпуса
    if (handFrontR) drawArmFx(p.armR, 1.0,  em.armR, ty, acc, art, fx, if (!h.fistsOnTop) h.fistR else null, h)
    if (handFrontL) drawArmFx(p.armL, -1.0, em.armL, ty, acc, art, fx, if (!h.fistsOnTop) h.fistL else null, h)

    // head (мордочка)
    withTransform({
        // The head pass repeats the neck transform and runs last, so the eyes cover the front
        // arms.
        translate(32f, (headCy + 1).toFloat())
        scale(max(0.001, em.headX).toFloat(), max(0.001, em.headY).toFloat(), Offset.Zero)
        translate(-32f, (-headCy - 1).toFloat())
    }) { drawHeadFx(p, acc, art) }
}

/**
 * Draws EDGE fists in the hands' frames without the arm's emerge scale, using drawFistEdge
 * whatever fistStyle is set. It is meant to run after drawEimiFx when fistsOnTop is set, because
 * drawEimiFx then passes null fists to the arms. Each side is drawn only when its fist is present
 * and k exceeds 0.003.
 */
fun DrawScope.drawFistsOnTop(p: Pose, fx: FxArt, h: FxHooks) {
    val r = h.fistR
    if (r != null && r.k > 0.003) {
        withTransform({
            // Translating to the hand and then rotating by ang puts the origin at the hand, with
            // the x axis along the hand angle in degrees.
            translate(p.armR.hx.toFloat(), p.armR.hy.toFloat())
            rotate(p.armR.ang.toFloat(), Offset.Zero)
        }) { drawFistEdge(r, 1.0, fx, h.angry) }
    }
    val l = h.fistL
    if (l != null && l.k > 0.003) {
        withTransform({
            translate(p.armL.hx.toFloat(), p.armL.hy.toFloat())
            rotate(p.armL.ang.toFloat(), Offset.Zero)
        }) { drawFistEdge(l, -1.0, fx, h.angry) }
    }
}

/**
 * Each leg reuses the single art.leg path: it is reset and redrawn as a quadratic from the hip,
 * bent toward (kx, ky), ending at (fx, ay), then stroked.
 */
private fun DrawScope.drawLegsFx(p: Pose, acc: Color, art: EimiArt) {
    p.legs.forEachIndexed { i, lg ->
        val d = art.leg
        d.reset()
        d.moveTo(lg.hipX.toFloat(), lg.hipY.toFloat())
        d.quadraticTo(lg.kx.toFloat(), lg.ky.toFloat(), lg.fx.toFloat(), lg.ay.toFloat())
        stroke(d, EimiArt.LEG, 4.2f, cap = StrokeCap.Round)

        // The foot at index 0 is mirrored horizontally with sgn = -1; every other foot keeps sgn =
        // 1.
        val sgn = if (i == 0) -1f else 1f
        withTransform({
            translate(lg.footX.toFloat(), lg.footY.toFloat())
            rotate(lg.rot.toFloat(), Offset.Zero)
            // The foot is placed at (footX, footY), rotated by rot and squashed by (scX, scY)
            // before any mirroring, so both feet deform the same way.
            scale(lg.scX.toFloat(), lg.scY.toFloat(), Offset.Zero)
        }) {
            // the first foot is mirrored
            scale(sgn, 1f, Offset.Zero) {
                fill(art.foot, linear(art.footBox, 0f, 0f, 0f, 1f, *EimiArt.C_BODY))
                stroke(art.foot, acc, 1.1f, join = StrokeJoin.Round)
            }
            // This shadow line sits outside the mirror scale; it runs from -6.2 to 6.2, so it
            // lands in the same place either way.
            line(-6.2f, -0.8f, 6.2f, -0.8f, Color.Black, 1.0f, alpha = 0.35f)
        }
    }
}

/**
 * Scales the whole arm about its shoulder point by the emerge factor k. sx = 32 + (13.6 − 1.5)·sg,
 * so it is 44.1 for the right arm (sg = 1) and 19.9 for the left (sg = -1), with sy = ty + 52.
 */
private fun DrawScope.drawArmFx(
    a: ArmPose, sg: Double, k: Double, ty: Double, acc: Color,
    art: EimiArt, fx: FxArt, fist: FxFist?, h: FxHooks,
) {
    val sx = (32 + 13.600000000000001 * sg - 1.5 * sg).toFloat()
    val sy = (ty + 52.0).toFloat()
    withTransform({
        translate(sx, sy)
        scale(max(0.001, k).toFloat(), max(0.001, k).toFloat(), Offset.Zero)
        translate(-sx, -sy)
    }) {
        // The wide sleeve line from shoulder to elbow is drawn first; the thinner arm polyline
        // shoulder → elbow → hand is stroked over it, then an elbow dot covers the corner.
        line(a.sx.toFloat(), a.sy.toFloat(), a.ex.toFloat(), a.ey.toFloat(), EimiArt.SLEEVE, 3.8f, cap = StrokeCap.Round)
        art.arm.reset()
        art.arm.moveTo(a.sx.toFloat(), a.sy.toFloat()); art.arm.lineTo(a.ex.toFloat(), a.ey.toFloat()); art.arm.lineTo(a.hx.toFloat(), a.hy.toFloat())
        stroke(art.arm, acc, 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        circle(a.ex.toFloat(), a.ey.toFloat(), 1.3f, EimiArt.HAND)
        circleStroke(a.ex.toFloat(), a.ey.toFloat(), 1.3f, acc, 0.5f)

        // m is the fist progress. Fingers are scaled by k2 = 1 − m, so with m = 0.25 they draw at
        // 0.75 size, and at m = 1 they shrink to 0.001.
        val m    = c01(fist?.k ?: 0.0)
        // EDGE: the open hand fades out as its fist grows in.
        val handAlpha =
            if (h.fistStyle == FistStyle.EDGE)
                (1.0 - c01(h.fistOf(sg)?.k ?: 0.0)).toFloat()
            else 1f

        withTransform({
            translate(a.hx.toFloat(), a.hy.toFloat())
            rotate(a.ang.toFloat(), Offset.Zero)
        }) {
            // Under EDGE style the fade reads the hook's fist for this side through fistOf rather
            // than the fist argument. The open hand therefore fades even when the fist argument is
            // null and the fist is drawn by drawFistsOnTop.
            circle(0f, 0f, 1.9f, EimiArt.HAND, handAlpha)
            circleStroke(0f, 0f, 1.9f, acc, 0.6f, handAlpha)

            val k2 = max(0.001, 1.0 - m).toFloat()
            withTransform({ rotate(a.f1.toFloat(), Offset.Zero); scale(k2, k2, Offset.Zero) })
            { stroke(art.finger1, acc, 1.8f, alpha = handAlpha, cap = StrokeCap.Round) }
            withTransform({ rotate(a.f2.toFloat(), Offset.Zero); scale(k2, k2, Offset.Zero) })
            { stroke(art.finger2, acc, 1.8f, alpha = handAlpha, cap = StrokeCap.Round) }

            // camera-style fist is drawn in the hand's frame
            if (fist != null && fist.k >= 0.01 && h.fistStyle == FistStyle.CAMERA) {
                // A CAMERA fist is drawn only when it is present, its k is at least 0.01 and
                // CAMERA style is set. It is drawn inside the hand's translated and rotated frame,
                // so it follows the hand.
                drawFistCamera(fist, sg, fx, h.angry)
            }
        }
    }
}

/**
 * A positive sg selects the right fist; zero or negative selects the left.
 */
private fun FxHooks.fistOf(sg: Double): FxFist? = if (sg > 0) fistR else fistL

// ---- CAMERA fist ----
private fun DrawScope.drawFistCamera(f: FxFist, sg: Double, fx: FxArt, angry: Color) {
    // Opacity is driven by three times k, so it reaches full strength long before the fist reaches
    // full size; k = 0.2 feeds 0.6 to c01.
    val o  = c01(f.k * 3).toFloat()
    // Size is k·1.5·(1 + pump), with k clamped to at least 0.001; k = 0.5 with pump = 0.2 gives
    // 0.9.
    val fs = max(0.001, f.k) * 1.5 * (1.0 + f.pump)
    // The quarter turn rotates the fist relative to the hand, and the x scale of sg·fs mirrors the
    // left fist.
    withTransform({ rotate(90f, Offset.Zero); scale((sg * fs).toFloat(), fs.toFloat(), Offset.Zero) })
    {
        // The finger group scales about (0, -4.3): its height is closeAmt and its width is 1 − (1
        // − closeAmt)·0.25. At closeAmt = 0 that gives 0.75 × 0.001; at 1 the finger is full size.
        val closeAmt = c01(f.fin)
        withTransform({
            translate(0f, -4.3f)
            scale((1.0 - (1.0 - closeAmt) * 0.25).toFloat(), max(0.001, closeAmt).toFloat(), Offset.Zero)
            translate(0f, 4.3f)
        })
        {
            fill(fx.finger, EimiArt.HAND, o)
            stroke(fx.finger, angry, 0.6f, o, join = StrokeJoin.Round)
            stroke(fx.nail, Color.White, 0.45f, 0.4f * o, cap = StrokeCap.Round)
            stroke(fx.fingerJoint, rgb("#0b120e"), 0.35f, o, cap = StrokeCap.Round)
        }
        // The fist body is painted after the finger, so it covers the finger's base.
        fill(fx.fist, EimiArt.HAND, o)
        stroke(fx.fist, angry, 0.6f, o, join = StrokeJoin.Round)
        stroke(fx.fistLines, rgb("#0b120e"), 0.4f, o, cap = StrokeCap.Round)
        stroke(fx.thumb, angry, 0.5f, 0.75f * o, cap = StrokeCap.Round)
        stroke(fx.fistHi, Color.White, 0.4f, 0.35f * o, cap = StrokeCap.Round)
    }
}

// ---- EDGE fist ----
private fun DrawScope.drawFistEdge(f: FxFist, sg: Double, fx: FxArt, angry: Color) {
    // o serves as both the opacity and the growth factor of the EDGE fist; fn sets how far the
    // finger extends.
    val o  = c01(f.k)
    val fn = c01(f.fin)

    val fS = o.toFloat()
    // Overall scale is sc·1.8·(0.6 + 0.4·o); with sc = 1 this grows from 1.08 at o = 0 to 1.8 at o
    // = 1.
    val sc1 = (f.sc * 1.8 * (0.6 + 0.4 * o)).toFloat()
    scale(sc1, sc1, Offset.Zero)
    {
        val P1 = 2.4
        val P2: Float = 1.3f
        val P2H: Float = 1.12f
        // The finger is a bar from x = 1.3 to tip, with half-height 1.12, and tip = 7·fn + 2.4,
        // which is 2.4 at fn = 0 and 9.4 at fn = 1.
        val tip: Float = (7 * fn + P1).toFloat()
        fx.edgeFin.reset()
        fx.edgeFin.moveTo(P2, -P2H)
        fx.edgeFin.lineTo(tip, -P2H)
        // The arc's oval is centred on the tip with radius 1.12. Sweeping 180° from -90° (the top)
        // through the right to the bottom rounds the bar's end out to tip + 1.12.
        fx.edgeFin.arcTo(
            Rect(tip - P2H, -P2H, tip + P2H, P2H),
            -90f, 180f, false
        )
        fx.edgeFin.lineTo(P2, P2H)
        fx.edgeFin.close()
        fill(fx.edgeFin, EimiArt.HAND, fS)
        // The joint crease sits at 3.9·fn + 2.4 and is drawn only once fn passes 0.3; the top
        // highlight appears after fn passes 0.25.
        val jx: Float = (3.9 * fn + P1).toFloat()
        stroke(fx.edgeFin, angry, 0.6f, fS, join = StrokeJoin.Round)
        if (fn > 0.3) {
            fx.edgeJoint.reset(); fx.edgeJoint.moveTo(jx, -1.05f); fx.edgeJoint.quadraticTo(jx + 0.28f, 0f, jx, 1.05f)
            stroke(fx.edgeJoint, rgb("#0b120e"), 0.38f, fS, cap = StrokeCap.Round)
        }
        if (fn > 0.25) {
            fx.edgeFinHi.reset(); fx.edgeFinHi.moveTo(3.6f, -0.42f); fx.edgeFinHi.lineTo(tip - 0.7f, -0.42f)
            stroke(fx.edgeFinHi, Color.White, 0.34f, 0.28f * fS, cap = StrokeCap.Round)
        }
        // The palm block spans x from -1.9 to 3.2 and is drawn after the finger, so it hides the
        // finger's root at x = 1.3.
        roundRect(-1.9f, -2.9f, 5.1f, 5.8f, 1.8f, EimiArt.HAND, fS)
        roundRectStroke(-1.9f, -2.9f, 5.1f, 5.8f, 1.8f, angry, 0.6f, fS)
        stroke(fx.edgeLines, rgb("#0b120e"), 0.42f, 0.9f * fS, cap = StrokeCap.Round)

        // knuckles
        for (y in floatArrayOf(-1.95f, 1.95f)) {
            // Two knuckles sit at x = 3.0, mirrored about the fist's centre line at y = ±1.95.
            circle(3.0f, y, 1.05f, rgb("#2a352f"), fS)
            circleStroke(3.0f, y, 1.05f, angry, 0.5f, fS)
        }
        stroke(fx.edgeHi, Color.White, 0.4f, 0.18f * fS, cap = StrokeCap.Round)
    }
}

/**
 * The neck is rebuilt as a two-segment polyline from the body anchor (cx0, cy0), through the
 * joint, to the head knob at (headX, knobY).
 */
private fun DrawScope.drawNeckFx(p: Pose, acc: Color, art: EimiArt) {
    val d = art.neck
    d.reset()
    d.moveTo(p.cx0.toFloat(), p.cy0.toFloat()); d.lineTo(p.jointX.toFloat(), p.jointY.toFloat()); d.lineTo(p.headX.toFloat(), p.knobY.toFloat())
    stroke(d, EimiArt.NECK, 2.4f, cap = StrokeCap.Round)
    // A thin translucent stroke over the same path lies on the thick neck stroke.
    stroke(d, rgb("#9fb3a8", 0.45f), 0.6f, cap = StrokeCap.Round)
    circle(p.jointX.toFloat(), p.jointY.toFloat(), 1.7f, EimiArt.JOINT)
    circleStroke(p.jointX.toFloat(), p.jointY.toFloat(), 1.7f, acc, 0.6f)

    val s = art.stalks
    s.reset()
    // Each stalk is read as four numbers, x1, y1, x2, y2, and becomes its own segment subpath; an
    // empty list leaves the path empty, so the stroke draws nothing.
    p.stalks.forEach { st -> s.moveTo(st[0].toFloat(), st[1].toFloat()); s.lineTo(st[2].toFloat(), st[3].toFloat()) }
    stroke(s, EimiArt.NECK, 1.8f, cap = StrokeCap.Round)
    circle(p.headX.toFloat(), p.knobY.toFloat(), 2.0f, EimiArt.JOINT)
    circleStroke(p.headX.toFloat(), p.knobY.toFloat(), 2.0f, rgb("#0b120e"), 0.4f)
}

private fun DrawScope.drawTorsoFx(
    p: Pose, acc: Color, art: EimiArt, fx: FxArt, strokeK: Double, h: FxHooks,
) {
    // Drawn content is first shifted so that (32, 70) is the origin, then rotated by rot and
    // scaled by (sxb, sy) about that point, moved back, and finally offset by (sh, ty).
    withTransform({
        translate(p.sh.toFloat(), p.ty.toFloat())
        translate(32f, 70f)
        scale(p.sxb.toFloat(), p.sy.toFloat(), Offset.Zero)
        rotate(p.rot.toFloat(), Offset.Zero)
        translate(-32f, -70f)
    })
    {
        // back slab, then the body over it
        translate(2.0f, -1.6f)
        {
            // The back slab is the body path itself, shifted by (2, -1.6) and filled with the back
            // gradient, so only its offset edge shows behind the front fill.
            fill(art.body, linear(art.bodyBox, 0f, 0f, 0f, 1f, *EimiArt.C_BACK))
        }
        fill(art.body, linear(art.bodyBox, 0f, 0f, 0f, 1f, *EimiArt.C_BODY))

        // contour, drawn on partially while strokeK < 1
        when {
            // The contour is drawn in full at strokeK ≥ 0.999 and not at all at 0.002 or below. In
            // between, the first strokeK of the closed outline's length is drawn; if bodyLen is
            // 200 and strokeK is 0.25, the first 50 units are drawn.
            strokeK >= 0.999 -> stroke(art.body, acc, 1.8f, join = StrokeJoin.Round)
            strokeK > 0.002 -> {
                // The measure and length are computed once and stay cached in fx; later changes to
                // art.body are not measured again here.
                val measure = fx.bodyMeasure ?: PathMeasure(art.body.asAndroidPath(), true).also {
                    fx.bodyMeasure = it
                    fx.bodyLen = it.length
                }
                // bodyPart's Android path is cleared and refilled by getSegment, starting with a
                // moveTo, then stroked as a Compose path.
                val part = fx.bodyPart.asAndroidPath()
                part.reset()
                measure.getSegment(0f, fx.bodyLen * strokeK.toFloat(), part, true)
                stroke(part.asComposePath(), acc, 1.8f, join = StrokeJoin.Round)
            }
        }

        fill(art.body, linear(art.bodyBox, 0f, 0f, 1f, 0f, *EimiArt.C_SUN))

        fill(art.lid, linear(art.lidBox, 0f, 0f, 0f, 1f, *EimiArt.C_LID))

        // lid seam
        line(18.4f, 48.6f, 45.6f, 48.6f, Color.Black, 0.6f, alpha = 0.4f)
        // The shine strip slides sideways by shineDx; its alpha of 0.07 keeps it faint.
        translate(p.shineDx.toFloat(), 0f) { rectFill(20.4f, 50.0f, 5.2f, 1.2f, Color.White, 0.07f) }

        circle(20.6f, 46.9f, 0.6f, rgb("#7f9087"), 0.8f)
        circle(43.4f, 46.9f, 0.6f, rgb("#7f9087"), 0.8f)

        fill(art.emblem, rgb("#06120c"), 0.41250002f)
        stroke(art.emblem, acc, 0.9f, 0.75f, join = StrokeJoin.Round)

        // The gear window is drawn as a dark rounded rect; its accent ring is stroked again after
        // the clip so that it sits over the gears.
        roundRect(22.0f, 63.4f, 20.0f, 5.0f, 2.0f, rgb("#040b08"))
        roundRectStroke(22.0f, 63.4f, 20.0f, 5.0f, 2.0f, rgb("#0a1611"), 0.5f)
        // gears are clipped to the gear window
        clipPath(art.gearWindow, ClipOp.Intersect)
        {
            // Everything inside this clip is limited to art.gearWindow.
            rectFill(22.0f, 63.4f, 20.0f, 5.0f, rgb("#FFB25B"), 0.1f)
            for (i in 0..2) {
                // The middle gear turns by gear degrees, and the two outer gears by 22.5 −
                // 1.5·gear, so they turn the other way and faster; with gear = 10 the middle is at
                // 10° and the outer ones at 7.5°. GEAR_X and art.gears must each have at least
                // three entries.
                val ang = if (i == 1) p.gear else 22.5 - p.gear * 1.5
                withTransform({
                    translate(EimiGeom.GEAR_X[i].toFloat(), 66.6f)
                    rotate(ang.toFloat(), Offset.Zero)
                })
                {
                    fill(art.gears[i], rgb(if (i == 1) "#c9a35c" else "#8f9c94"))
                    stroke(art.gears[i], rgb("#2a2216"), 0.25f)
                    circle(0f, 0f, if (i == 1) 1.3f else 0.9f, rgb("#1a1f1c"))
                    circle(0f, 0f, 0.4f, if (i == 1) rgb("#ffe3a8") else rgb("#d6e2db"))
                }
            }
            line(22.8f, 64.3f, 41.2f, 64.3f, Color.White, 0.6f, alpha = 0.16f)
        }
        // frame ring on top, not clipped
        roundRectStroke(22.0f, 63.4f, 20.0f, 5.0f, 2.0f, acc, 0.5f, 0.55f)

        // Cheeks are drawn only when cheeks exceeds 0.001, at an alpha of 0.7·cheeks.
        if (p.cheeks > 0.001) {
            val puff = h.puff
            val ck = (p.cheeks * 0.7).toFloat()
            // With puffWhole set, both cheeks scale together about (32, 55), which also pushes
            // them apart: at puff = 1 the left centre moves from 21.6 to 32 − 10.4·1.12 ≈ 20.35.
            // Without it, each cheek scales about its own centre (x by 1 + 0.55·puff), so its
            // centre stays fixed.
            if (puff > 0.002 && h.puffWhole) {
                withTransform({
                    translate(32.0f, 55.0f)
                    scale((1.0 + 0.12 * puff).toFloat(), (1.0 + 0.75 * puff).toFloat(), Offset.Zero)
                    translate(-32.0f, -55.0f)
                })
                {
                    ellipse(21.6f, 55.0f, 1.8f, 1.0f, EimiArt.CHEEK, ck)
                    ellipse(42.4f, 55.0f, 1.8f, 1.0f, EimiArt.CHEEK, ck)
                }
            } else if (puff > 0.002) {
                for (cx in floatArrayOf(21.6f, 42.4f)) {
                    withTransform({
                        translate(cx, 55.0f)
                        scale((1.0 + 0.55 * puff).toFloat(), (1.0 + 0.75 * puff).toFloat(), Offset.Zero)
                        translate(-cx, -55.0f)
                    })
                    {
                        ellipse(cx, 55.0f, 1.8f, 1.0f, EimiArt.CHEEK, ck)
                    }
                }
            } else {
                ellipse(21.6f, 55.0f, 1.8f, 1.0f, EimiArt.CHEEK, ck)
                ellipse(42.4f, 55.0f, 1.8f, 1.0f, EimiArt.CHEEK, ck)
            }
        }

        // The heart is drawn inside the torso transform, so it moves, scales and rotates with the
        // body.
        drawHeartFx(p, acc, art)
    }
}

private fun DrawScope.drawHeartFx(p: Pose, acc: Color, art: EimiArt) {
    // Maps heart-space (32, 50) onto torso point (32, 55.2) at 0.6 scale.
    withTransform({
        translate(32.0f, 55.2f)
        scale(0.6f, 0.6f, Offset.Zero)
        translate(-32.0f, -50.0f)
    })
    {
        // The dashed slot outline (2 on, 2 off) is drawn before the heart check, so it still shows
        // when heart is zero; the return below leaves drawHeartFx entirely.
        if (p.slotA > 0.001) stroke(art.heart, acc, 1.2f, p.slotA.toFloat(), dash = dash(2.0f, 2.0f, 0.0f))
        val hv = p.heart.toFloat()
        if (hv <= 0.001f) return

        // The glow is a radius-11 radial disc at (32, 50), scaled by glowScale about that same
        // point. Its alpha is glowA·heart, clamped to the range 0–1.
        val g = p.glowScale.toFloat()
        withTransform({
            translate(32.0f, 50.0f)
            scale(g, g, Offset.Zero)
            translate(-32.0f, -50.0f)
        })
        {
            drawCircle(
                radial(art.glowBox, 0.5f, 0.5f, 0.5f, *EimiArt.C_HGLOW),
                11.0f, Offset(32.0f, 50.0f), (p.glowA * hv).toFloat().coerceIn(0f, 1f)
            )
        }
        val hs = p.heartScale.toFloat()
        withTransform({
            translate(32.0f, 50.0f)
            scale(hs, hs, Offset.Zero)
            translate(-32.0f, -50.0f)
        })
        {
            // The base fill is clipped to the heart's own outline and fades with hv.
            clipPath(art.heart, ClipOp.Intersect)
            { fill(art.heart, rgb("#3a1c0c"), hv) }

            // Each half of the heart is clipped separately and squeezed horizontally by sw about
            // its own centre, 24.6 on the left and 39.4 on the right; the glass alpha is glass·hv.
            val sLoc = p.sw.toFloat()
            val aC = (p.glass * hv).toFloat()
            listOf(art.heartClipL to 24.6f, art.heartClipR to 39.4f).forEach { (clip, cx) ->
                withTransform({
                    translate(cx, 0f)
                    scale(sLoc, 1f, Offset.Zero)
                    translate(-cx, 0f)
                })
                {
                    clipPath(clip, ClipOp.Intersect)
                    {
                        fill(art.heart, radial(art.heartBox, 0.42f, 0.34f, 0.75f, *EimiArt.C_HEART), aC)
                        if (p.backsOn) {
                            fill(art.heart, linear(art.heartBox, 0f, 0f, 1f, 1f, *EimiArt.C_HBACK), aC)
                        }
                    }
                }
            }
            // The rim and the shine are drawn only above a small alpha threshold, and both are
            // multiplied by hv so they fade with the heart.
            if (p.rimA > 0.001) stroke(art.heart, rgb("#FFE3A8"), 0.7f, (p.rimA * hv).toFloat(), join = StrokeJoin.Round)
            if (p.shineA > 0.001) stroke(art.heartShine, Color.White, 0.9f, (p.shineA * 0.7 * hv).toFloat(), cap = StrokeCap.Round)
        }
    }
}

/**
 * Both eyes are drawn in the head's frame, moved to (headX, headY) and tilted; the left eye gets
 * sg = -1, which mirrors it.
 */
private fun DrawScope.drawHeadFx(p: Pose, acc: Color, art: EimiArt) {
    withTransform({
        translate(p.headX.toFloat(), p.headY.toFloat())
        rotate(p.tilt.toFloat(), Offset.Zero)
    })
    {
        drawEyeFx(p.eyeL, -1f, acc, art)
        drawEyeFx(p.eyeR, 1f, acc, art)
    }
}

/**
 * Rebuilds three upper-lid paths from one curve. The fill runs from the top edge at y = -15 down
 * to the lid curve; the edge runs left to right along the same ends ye and controls yc; the
 * highlight follows it one unit higher over a shorter span from -8 to 9. The curve must be rebuilt
 * before these paths are drawn.
 */
private fun lidUpper(art: EimiArt, yM: Double, bow: Double) {
    val curve = EimiGeom.lidCurve(yM, bow)
    val ye = curve.yE.toFloat()
    val yc = curve.yC.toFloat()
    with(art) {
        lidUF.reset()
        lidUF.moveTo(-10.5f, -15.0f); lidUF.lineTo(11.5f, -15.0f); lidUF.lineTo(11.5f, ye)
        lidUF.cubicTo(4.5f, yc, -3.5f, yc, -10.5f, ye); lidUF.close()
        lidUE.reset(); lidUE.moveTo(-10.5f, ye)
        lidUE.cubicTo(-3.5f, yc, 4.5f, yc, 11.5f, ye)
        lidUH.reset(); lidUH.moveTo(-8.0f, ye - 1.0f)
        lidUH.cubicTo(-3.5f, yc - 1.0f, 4.5f, yc - 1.0f, 9.0f, ye - 1.0f)
    }
}

/**
 * The same construction as the upper lid, but the fill hangs up from y = 15 and there is no
 * highlight path.
 */
private fun lidLower(art: EimiArt, yM: Double, bow: Double) {
    val curve = EimiGeom.lidCurve(yM, bow)
    val ye = curve.yE.toFloat()
    val yc = curve.yC.toFloat()
    with(art) {
        lidDF.reset()
        lidDF.moveTo(-10.5f, 15.0f); lidDF.lineTo(11.5f, 15.0f); lidDF.lineTo(11.5f, ye)
        lidDF.cubicTo(4.5f, yc, -3.5f, yc, -10.5f, ye); lidDF.close()
        lidDE.reset(); lidDE.moveTo(-10.5f, ye)
        lidDE.cubicTo(-3.5f, yc, 4.5f, yc, 11.5f, ye)
    }
}

private fun DrawScope.drawEyeFx(e: EyePose, sg: Float, acc: Color, art: EimiArt) {
    // The whole eye, shell and brow together, is offset by (dx, dy) and mirrored when sg is -1.
    withTransform({
        translate(e.dx.toFloat(), e.dy.toFloat())
        scale(sg, 1.0f, Offset.Zero)
    })
    {
        // shell: droop about (0.5, 0), then squash
        withTransform({
            // The shell rotates by droop about (0.5, 0), then scales about that same point by k
            // horizontally and kSq vertically.
            rotate(e.droop.toFloat(), Offset(0.5f, 0f))
            translate(0.5f, 0f)
            scale(e.k.toFloat(), e.kSq.toFloat(), Offset.Zero)
            translate(-0.5f, 0f)
        })
        {
            fill(art.eye, linear(art.eyeBox, 0f, 0f, 0f, 1f, *EimiArt.C_SHELL))
            stroke(art.eye, rgb("#40514a"), 0.5f)
            // glass, iris, glints and lids are clipped to the shell
            clipPath(art.eye, ClipOp.Intersect)
            {
                // The glass disc of radius 5.15 is centred at (0.5, 0), the shell's pivot.
                drawCircle(
                    radial(art.glassBox, 0.42f, 0.36f, 0.78f, *EimiArt.C_GLASS),
                    5.15f, Offset(0.5f, 0f)
                )
                // Iris, fibres, rings and pupil shift together by (irisX, irisY); the pupil radius
                // comes from pupilR.
                translate(e.irisX.toFloat(), e.irisY.toFloat())
                {
                    drawCircle(
                        radial(art.irisBox, 0.5f, 0.5f, 0.5f, *EimiArt.C_IRIS),
                        3.75f, Offset(0.5f, 0f)
                    )
                    stroke(art.fibers, rgb("#dcfff1"), 0.16f, 0.24f, StrokeCap.Round)
                    circleStroke(0.5f, 0f, 2.1f, rgb("#FFE3A8"), 0.3f, 0.6f, dash(0.55f, 0.38f, 0.0f))
                    circleStroke(0.5f, 0f, 3.72f, rgb("#02160f"), 0.6f)
                    circle(0.5f, 0f, e.pupilR.toFloat(), rgb("#020604"))
                }
                // The glints are offset on their own, independent of the iris; the large glint
                // ellipse is tilted by -28° about its own centre.
                translate(e.glintX.toFloat(), e.glintY.toFloat())
                {
                    rotate(-28f, Offset(-1.25f, -2.15f))
                    {
                        ellipse(-1.25f, -2.15f, 1.55f, 1.05f, Color.White, 0.95f)
                    }
                    circle(2.45f, 1.85f, 0.56f, Color.White, 0.78f)
                    stroke(art.glintArc, Color.White, 0.5f, 0.13f, StrokeCap.Round)
                }

                // The lower lid is built and painted before the upper lid, so the upper lid
                // overlaps it where they meet.
                lidLower(art, e.yMl, e.bowL)
                fill(art.lidDF, rgb("#a3b2aa"))
                stroke(art.lidDE, rgb("#2f3d37"), 0.55f)

                // upper lid pieces rotate together about (0.5, -1)
                lidUpper(art, e.yMu, e.bowU)
                // The upper fill, edge and highlight turn together by lt about (0.5, -1). The fill
                // gradient takes the bounds of the freshly rebuilt path, so it tracks the lid's
                // current shape.
                rotate(e.lt.toFloat(), Offset(0.5f, -1.0f))
                {
                    fill(art.lidUF, linear(art.lidUF.getBounds(), 0f, 0f, 0f, 1f, *EimiArt.C_LID_U))
                    stroke(art.lidUE, rgb("#17221d"), 0.85f)
                    stroke(art.lidUH, Color.White, 0.4f, 0.35f)
                }
            }
            // The shell highlight and the ping ring are drawn after the clip block, so they are
            // not limited to the shell interior; the ring appears only when pingA exceeds 0.001.
            stroke(art.shellHi, Color.White, 0.55f, 0.7f, StrokeCap.Round)
            if (e.pingA > 0.001) circleStroke(0.5f, 0f, e.pingR.toFloat(), acc, 0.6f, e.pingA.toFloat())
        }

        // The brow has its own transform outside the shell's droop and squash: it is offset
        // vertically by browY, rotated by browA and stretched vertically by browArch, and it is
        // mirrored only by the outer sg scale.
        withTransform({
            translate(0.4f, e.browY.toFloat())
            rotate(e.browA.toFloat(), Offset.Zero)
            scale(1.0f, e.browArch.toFloat(), Offset.Zero)
        })
        {
            fill(art.brow, linear(art.browBox, 0f, 0f, 0f, 1f, *EimiArt.C_BROW))
            stroke(art.brow, rgb("#06100c"), 0.3f)
            stroke(art.browHi, rgb("#cfe9dd"), 0.32f, 0.55f, StrokeCap.Round)
            stroke(art.browAcc, acc, 0.26f, 0.7f)
        }
    }
}
