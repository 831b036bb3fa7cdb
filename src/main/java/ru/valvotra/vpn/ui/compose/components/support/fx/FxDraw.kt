/*
 * Draws one frame of an effect scene onto a Compose DrawScope, either as a camera-style frame or
 * an edge-style frame chosen by the variant. drawFxFrame applies the frame's overall transparency
 * and scale, and drawFxBody dispatches on the variant type. Both frame painters get their geometry
 * from the variant for time t, or for v.hero when calm. Before drawEimiFx runs, they write the
 * model's drawing settings into the shared scene.hooks object. They reuse paths held in scene.fx,
 * calling fx.pool.begin() before any pooled path is taken that frame.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import ru.valvotra.vpn.ui.compose.eimi.EimiArt
import ru.valvotra.vpn.ui.compose.eimi.Svg
import ru.valvotra.vpn.ui.compose.eimi.circle
import ru.valvotra.vpn.ui.compose.eimi.fill
import ru.valvotra.vpn.ui.compose.eimi.stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ───────────────────── Рисовальщики (Compose DrawScope) ─────────────────────

/**
 * Один кадр FX. [alpha] — общая прозрачность всего кадра; [px] — масштаб, в котором рисуется
 * тело кадра.
 */
fun DrawScope.drawFxFrame(
    scene: FxScene,
    variant: FxVariant,
    t: Double,
    alpha: Double,
    calm: Boolean,
    px: Float,
) {
    // Nearly invisible frames are skipped; 0.003 is the "not visible" threshold used throughout
    // this file.
    if (alpha <= 0.003) return
    val a = c01(alpha)
    // Below 0.995 the frame goes through an offscreen layer. Closer to opaque, the body is drawn
    // directly and the layer's cost is avoided.
    if (a < 0.995) {
        // saveLayer, чтобы прозрачность применилась к кадру целиком, а не к каждому слою по отдельности.
        @Suppress("DEPRECATION")
        val native = drawContext.canvas.nativeCanvas
        // Taken before scaling, so the layer spans the whole unscaled canvas.
        val fullW = size.width
        val fullH = size.height
        @Suppress("DEPRECATION")
        val saved = native.saveLayerAlpha(0f, 0f, fullW, fullH, (a * 255).toInt())
        // Pivot at the origin, so every scene coordinate is multiplied by px from the top-left
        // corner.
        scale(px, px, pivot = Offset.Zero) { drawFxBody(scene, variant, t, calm) }
        @Suppress("DEPRECATION")
        native.restoreToCount(saved)
    } else {
        scale(px, px, pivot = Offset.Zero) { drawFxBody(scene, variant, t, calm) }
    }
}

/**
 * Exhaustive over the two FxVariant subtypes; each unwraps its own variant value v.
 */
private fun DrawScope.drawFxBody(scene: FxScene, variant: FxVariant, t: Double, calm: Boolean) {
    when (variant) {
        is FxVariant.Cam -> drawCamFrame(scene, variant.v, t, calm)
        is FxVariant.Edge -> drawEdgeFrame(scene, variant.v, t, calm)
    }
}

/**
 * Covers the full scene rectangle with a top-to-bottom gradient; kind picks tintKind, otherwise
 * tintAngry, and op is clamped to 0..1.
 */
private fun DrawScope.drawScrim(scene: FxScene, kind: Boolean, op: Double) {
    if (op <= 0.003) return
    drawRect(
        brush = Brush.verticalGradient(
            *(if (kind) scene.tintKind else scene.tintAngry),
            startY = 0f,
            endY = scene.h.toFloat(),
        ),
        topLeft = Offset.Zero,
        size = Size(scene.w.toFloat(), scene.h.toFloat()),
        alpha = c01(op).toFloat(),
    )
}

private fun DrawScope.drawCamFrame(scene: FxScene, v: CamVariant, t: Double, calm: Boolean) {
    val L = scene.lay2
    val fx = scene.fx
    val art = scene.art
    val hooks = scene.hooks
    // In calm mode time is pinned to v.hero, so the same pose is produced every call.
    val frame = v.frame(if (calm) v.hero else t, L)
    val shot = frame.f
    // Accent is green when kind is set, red otherwise; it feeds both the model and the blob.
    val acc = Svg.rgb(if (v.kind) "#00FFA3" else "#EF4444")

    // Calm frames always get a full scrim regardless of the shot.
    drawScrim(scene, v.kind, if (calm) 1.0 else shot.scrim)

    // в «тихом» кадре блоба нет
    val bl = if (calm) Blob.NONE else v.blob(t, L)

    // pres.last supplies the head position that head-anchored grid parts follow below.
    val pres = applyPoseFx(frame.pose)
    val Q = pres.pose; val H = pres.last

    // Resets the pool before any part or ribbon takes a pooled path this frame.
    fx.pool.begin()
    // задники — под моделью
    for (p in frame.parts) if (!p.grid && p.back) drawPart(p, p.x, p.y, fx, scene)

    // The model is drawn only when calm or when the emergence state is on.
    if (calm || frame.e.on) {
        var jx = shot.jx; var jy = shot.jy
        val landed = bl.show && bl.phase == "land"
        // A landed blob rescales the squash by its radii against the layout radii, e.g. bl.a =
        // 1.2·L.a multiplies jx by 1.2.
        if (!calm && landed) { jx *= bl.a / L.a; jy *= bl.b / L.b }
        val s = L.s0 * shot.ez
        // Moves the squash pivot down by half the blob centre's distance below L.t.y, converted to
        // model units by dividing by L.s0.
        val hmul = if (landed) (bl.cy - L.t.y) * 0.5 / L.s0 else 0.0

        // hooks is mutable state shared with drawEimiFx and drawEdgeFrame, so every field it reads
        // is reassigned here before the call.
        hooks.emerge = if (calm) Emerge.FULL else frame.e
        hooks.torsoA = if (calm) 1.0 else v.torsoAlpha(t)
        // Camera frames keep puffWhole false, unlike edge frames.
        hooks.puff = frame.puff; hooks.puffWhole = false
        hooks.fistR = frame.fistR; hooks.fistL = frame.fistL; hooks.fistStyle = FistStyle.CAMERA
        hooks.frontR = frame.forceR; hooks.frontL = frame.forceL

        // Applied in order: move to the anchor plus shake, rotate, then scale by s. Next the steps
        // net to squashing around model point (32, 57.5) and shifting by (0, −22 + hmul), so the
        // model's (32, 79.5) lands on the anchor before any squash.
        withTransform({
            translate((L.ax + shot.ex).toFloat(), (L.ay + shot.ey).toFloat())
            rotate(shot.er.toFloat(), Offset.Zero)
            scale(s.toFloat(), s.toFloat(), Offset.Zero)
            translate(-32f, -79.5f)
            translate(32f, (57.5 + hmul).toFloat())
            // Clamping to 0.001 keeps the squash from collapsing to zero or mirroring.
            scale(maxOf(0.001, jx).toFloat(), maxOf(0.001, jy).toFloat(), Offset.Zero)
            translate(-32f, -57.5f)
        }) {
            drawEimiFx(Q, acc, art, fx, hooks)

            // сетчатые части — внутри трансформации модели; головные смещаются от головы
            for (p in frame.parts) if (p.grid)
                // Head parts follow H's head plus their own offset; other grid parts use their
                // stored coordinates, both in model space.
                drawPart(p, if (p.head) H.headX + p.dx else p.x, if (p.head) H.headY + p.dy else p.y, fx, scene)
        }
    }

    // передние оверлеи — поверх модели
    for (p in frame.parts) if (!p.grid && !p.back) drawPart(p, p.x, p.y, fx, scene)

    // Ink sits above the front parts, and the blob is painted last, on top of everything.
    frame.ink?.let { drawInk(it, scene) }

    if (bl.show) drawBlob(bl, L, acc, scene)
}

private fun DrawScope.drawPart(p: Part, x: Double, y: Double, fx: FxArt, scene: FxScene) {
    // Skips transparent parts and parts scaled below 0.0005.
    if (p.o <= 0.003 || p.s <= 0.0005) return
    val alpha = c01(p.o).toFloat()
    withTransform({
        translate(x.toFloat(), y.toFloat())
        rotate(p.r.toFloat(), Offset.Zero)
        // Scale is floored at 0.0001 to avoid a zero or negative transform.
        scale(maxOf(0.0001, p.s).toFloat(), maxOf(0.0001, p.s).toFloat(), Offset.Zero)
        // Heart shapes are centred on model point (32, 50), the same centre the ink fill uses;
        // other kinds draw from their own origin.
        if (p.kind == "heart" || p.kind == "heartBig") translate(-32f, -50f)
    }) {
        // A kind not listed here draws nothing.
        when (p.kind) {
            "puff" -> fill(fx.puff, Svg.rgb("#E6EEEA"), alpha)
            "dust" -> fill(fx.dust, Svg.rgb("#8FA39A"), alpha)
            "vein" -> stroke(fx.vein, Svg.rgb("#FF6B6B"), 1.05f, alpha, cap = StrokeCap.Round)
            "heart" -> {
                // Radial gradient laid over heartBox, with the scene's heart colour stops.
                fill(fx.heart, Svg.radial(fx.heartBox, 0.42f, 0.34f, 0.75f, *scene.heartStops), alpha)
                stroke(fx.heartShine, Color.White, 1.0f, alpha * 0.6f, cap = StrokeCap.Round)
            }
            "heartBig" -> {
                fill(fx.heart, Svg.radial(fx.heartBox, 0.42f, 0.34f, 0.75f, *scene.heartStops), alpha)
                // The big heart adds a warm outline between the fill and the shine.
                stroke(fx.heart, Svg.rgb("#FFE3A8"), 0.55f, alpha * 0.8f, join = StrokeJoin.Round)
                stroke(fx.heartShine, Color.White, 0.9f, alpha * 0.7f, cap = StrokeCap.Round)
            }
        }
    }
}

private fun DrawScope.drawBlob(bl: Blob, L: Lay2, acc: Color, scene: FxScene) {
    val fx = scene.fx
    val alpha = c01(bl.op).toFloat()
    // Rebuilds fx.blob from the blob state on every call.
    blobPath(bl, fx.blob)

    // горловина — если neckPath её построил
    val neckDrawn = neckPath(L.src, bl, bl.neck, fx.neck)
    val surY = bl.cy - bl.b
    if (neckDrawn) {
        // The gradient bottom is at least 4 below the source and at least 3 below the blob's top
        // surface (cy − b), so it always spans a positive height.
        val yTop = L.src.y.toFloat(); val yBot = maxOf(L.src.y + 4, surY + 3).toFloat()
        fill(fx.neck, Brush.verticalGradient(0f to Color.Black, 0.55f to Svg.rgb("#0b1c14"),
            1f to Svg.rgb("#1f4434"), startY = yTop, endY = yBot), alpha)
        // The outline fades from a transparent accent at the top to 0.85 accent at the bottom.
        stroke(fx.neck, Brush.verticalGradient(0f to acc.copy(alpha = 0f), 0.6f to acc.copy(alpha = 0.25f),
            1f to acc.copy(alpha = 0.85f), startY = yTop, endY = yBot), 2.4f, alpha)
    }

    // тело + обводка
    stroke(fx.blob, acc, 2.4f, alpha * 0.85f, join = StrokeJoin.Round)
    // Filled after the outline, so the fill covers the inner half of the 2.4-wide stroke; the
    // gradient runs across the blob's bounds top to bottom.
    fill(fx.blob, Svg.linear(fx.blob.getBounds(), 0f, 0f, 0f, 1f, *EimiArt.C_BODY), alpha)

    // верхний блик — дуга по повёрнутому эллипсу
    if (bl.n < 4.0 && bl.a > 5.0) {
        // Highlight only for blobs with n below 4 and a wider than 5; it samples 198°–238° in 5°
        // steps, 9 points at 0.66 of the radii.
        val ca = cos(bl.ang); val sa = sin(bl.ang)
        val ln = fx.spec; ln.reset()
        var adeg = 198.0; var first = true
        while (adeg <= 238.0) {
            val rad = PI * adeg / 180
            val ux = bl.a * 0.66 * cos(rad); val uy = bl.b * 0.66 * sin(rad)
            // Rotates the ellipse point by bl.ang about the blob centre.
            val px = (bl.cx + ux * ca - uy * sa).toFloat(); val py = (bl.cy + ux * sa + uy * ca).toFloat()
            if (first) { ln.moveTo(px, py); first = false } else ln.lineTo(px, py)
            adeg += 5.0
        }
        // fx.spec is the same path that ln just built.
        stroke(fx.spec, Color.White, 1.6f, alpha * 0.34f, cap = StrokeCap.Round)
    }

    // тёмная выемка
    if (bl.remR > 0.2) circle(bl.remX.toFloat(), bl.remY.toFloat(), bl.remR.toFloat(), Color.Black, alpha)
}

/**
 * Brush overload with butt caps and round joins, used for the neck gradient outline.
 */
private fun DrawScope.stroke(path: Path, brush: Brush, width: Float, alpha: Float) {
    drawPath(path, brush, style = Stroke(width, cap = StrokeCap.Butt, join = StrokeJoin.Round), alpha = alpha)
}

/**
 * Слой чернил: нить рисуется без зума; заливка сердца и ленты маршрутов — с зумом [Ink.zoom]
 * вокруг сердца; лучи — поверх, без зума.
 */
private fun DrawScope.drawInk(ink: Ink, scene: FxScene) {
    if (ink.o <= 0.003) return
    val fx = scene.fx
    val og = c01(ink.o).toFloat()
    val h = ink.h
    val z = ink.zoom
    val pool = fx.pool

    // нить: отрезок камеры и/или маршрут до cord.f
    ink.cord?.let { cord ->
        if (cord.o > 0.003) {
            // fx.cord is reused and reset; lit records whether any segment was added.
            val c = fx.cord; c.reset()
            var lit = false
            // camSeg holds two points as [x, y] pairs.
            cord.camSeg?.let { cs -> c.moveTo(cs[0][0].toFloat(), cs[0][1].toFloat()); c.lineTo(cs[1][0].toFloat(), cs[1][1].toFloat()); lit = true }
            // The call is placed before "|| lit", so the route is appended even when the camera
            // segment already set lit.
            if (cord.f >= 0.0) lit = routeLinePath(cord.route, 0.0, cord.f, h, c, append = true) || lit
            if (lit) {
                val oc = c01(cord.o).toFloat() * og
                // Three stacked strokes give a dark edge, a mid body and a faint bright core, all
                // scaled by cord.o and the ink opacity.
                stroke(c, Svg.rgb("#06100b"), 6.0f, oc, cap = StrokeCap.Round, join = StrokeJoin.Round)
                stroke(c, Svg.rgb("#5f7d70"), 3.6f, oc, cap = StrokeCap.Round, join = StrokeJoin.Round)
                stroke(c, Svg.rgb("#cfe9dd"), 1.0f, oc * 0.35f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            }
            // бегущий пунктир по всему маршруту
            if (cord.cur > 0.0) {
                // The moving dash always spans the whole route, from index 0 to n − 1.
                routeLinePath(cord.route, 0.0, (cord.route.n - 1).toDouble(), h, fx.cordCur)
                // Route length in screen units; the dash phase cur·len·1.2 advances the dashes as
                // cur grows.
                val len = cord.route.len * h.w
                stroke(fx.cordCur, Svg.rgb("#00FFA3"), 3.0f, (cord.curO * 0.9 * cord.o).toFloat() * og,
                    cap = StrokeCap.Round,
                    dash = Svg.dash(9f, 17f, (cord.cur * len * 1.2).toFloat()))
            }
        }
    }

    // зум вокруг сердца
    withTransform({
        // The heart point ends up at (h.x + dx, h.y + dy), and everything else scales by z around
        // it.
        translate((h.x + ink.dx).toFloat(), (h.y + ink.dy).toFloat())
        scale(z.toFloat(), z.toFloat(), Offset.Zero)
        translate(-h.x.toFloat(), -h.y.toFloat())
    }) {
        // заливка сердца: уровень жидкости внутри контура сердца
        ink.fill?.let { f ->
            if (f.o > 0.003 && f.level > 0.002) {
                // Converts the heart path's model units to screen units via the heart width h.w.
                val unit = h.w / 14.8
                val s = maxOf(0.001, f.s)
                val fillAlpha = c01(f.o).toFloat() * og
                withTransform({
                    translate(h.x.toFloat(), h.y.toFloat())
                    rotate(h.rot.toFloat(), Offset.Zero)
                    scale((unit * s).toFloat(), (unit * s).toFloat(), Offset.Zero)
                    translate(-32f, -50f)
                }) {
                    // Clipping to the heart outline makes the liquid rectangle show only inside
                    // the heart.
                    clipPath(fx.heart) {
                        withTransform({
                            rotate(f.slosh.toFloat(), Offset(32f, 50f))
                            // Level 1 leaves the rectangle in place, while level 0 pushes it 13.2
                            // units down and level 0.5 pushes it 6.6. Slosh tilts it about the
                            // heart centre.
                            translate(0f, ((1.0 - c01(f.level)) * 13.2).toFloat())
                        }) {
                            drawRect(
                                brush = Svg.radial(Rect(18f, 43.6f, 46f, 59.6f), 0.42f, 0.34f, 0.75f, *scene.heartStops),
                                topLeft = Offset(18f, 43.6f),
                                size = Size(28f, 16f),
                                alpha = fillAlpha,
                            )
                        }
                    }
                    // The shine's ss argument runs from 0 at level 0.6 to 1 at level 1, and the
                    // result is scaled by 0.6.
                    stroke(fx.heartShine, Color.White, 0.5f,
                        (ss((f.level - 0.6) / 0.4) * 0.6).toFloat() * fillAlpha, cap = StrokeCap.Round)
                }
            }
        }
        // ленты маршрутов: слои INK_CAM
        for (ln in ink.routes) {
            // Each INK_CAM layer draws the same route ribbon with width c.k × wmul and its own
            // colour and opacity.
            for (c in INK_CAM) {
                // A negative line progress is treated as zero, so the ribbon never runs backwards.
                val wv = maxOf(0.0, ln.fLine)
                // A separate pooled path per ribbon; the pool was reset by begin() in
                // drawCamFrame.
                val path = pool.take()
                if (ribbonPath(ln.route, 0.0, wv, h, c.k * ln.wmul, path))
                    fill(path, c.color, (c.o * ink.lineO).toFloat().coerceIn(0f, 1f) * og)
            }
            // горячий кончик ленты
            if (ink.hot > 0.01) {
                // The hot tip starts (n − 1)·0.13 behind fLine; n = 5 and fLine = 3 give a start
                // of 2.48, running to fPen.
                val wv = maxOf(0.0, ln.fLine - (ln.route.n - 1) * 0.13)
                val path = pool.take()
                if (ribbonPath(ln.route, wv, ln.fPen, h, ln.wmul * INK_HOT.k, path))
                    fill(path, INK_HOT.color, (INK_HOT.o * c01(ink.hot)).toFloat() * og)
            }
        }
    }

    // лучи — поверх, не зуммируются
    ink.rays?.let { r ->
        if (r.k > 0.0 && r.k < 1.0) {
            // Inner and outer radii both grow with ss(k), the outer one faster, so the rays
            // lengthen while moving out.
            val ri = r.s * (0.6 + 1.1 * ss(r.k)); val ro = r.s * (0.6 + 1.9 * ss(r.k))
            val p = fx.rays; p.reset()
            // Negative angles point upward because screen y grows downward.
            val angles = doubleArrayOf(-60.0, -120.0, -25.0, -155.0)
            for (a in angles) {
                val rad = PI * a / 180; val ca = cos(rad); val sa = sin(rad)
                p.moveTo((r.x + ca * ri).toFloat(), (r.y + sa * ri).toFloat()); p.lineTo((r.x + ca * ro).toFloat(), (r.y + sa * ro).toFloat())
            }
            // The ss argument goes from 0 at k = 0.4 to 1 at k = 1, so the rays fade out over the
            // second part of their run.
            stroke(p, Svg.rgb("#FFE3A8"), 2.6f, (1.0 - ss((r.k - 0.4) / 0.6)).toFloat() * og, cap = StrokeCap.Round)
        }
    }
}

private fun DrawScope.drawEdgeFrame(scene: FxScene, v: EdgeVariant, t: Double, calm: Boolean) {
    val L = scene.lay3
    val fx = scene.fx
    val art = scene.art
    val hooks = scene.hooks
    val frame = v.frame(if (calm) v.hero else t, L)
    // Calm frames always use a full scrim; it also drives the left-edge vignette.
    val g = if (calm) 1.0 else frame.scrim
    val acc = Svg.rgb(if (v.kind) "#00FFA3" else "#EF4444")

    drawScrim(scene, v.kind, g)
    // затемнение левого края
    val vig = (c01(g) * 0.8).toFloat()
    if (vig > 0.003) {
        drawRect(
            brush = Brush.horizontalGradient(
                0f to Color.Black.copy(alpha = 0.55f), 1f to Color.Black.copy(alpha = 0f),
                startX = 0f, endX = (0.42 * scene.w).toFloat(),
            ),
            topLeft = Offset.Zero,
            size = Size((0.42 * scene.w).toFloat(), scene.h.toFloat()),
            alpha = vig,
        )
    }

    val pres = applyPoseFx(frame.pose)
    val Q = pres.pose
    val S = frame.t
    // Edge frames always show the full model with an opaque torso and a whole-body puff.
    hooks.emerge = Emerge.FULL; hooks.torsoA = 1.0
    hooks.puff = frame.puff; hooks.puffWhole = true
    hooks.fistR = frame.fistR; hooks.fistL = frame.fistL; hooks.fistStyle = FistStyle.EDGE
    // кулаки рисуются отдельно, поверх модели
    hooks.frontR = false; hooks.frontL = false

    // Reset before frame.draw takes paths from the pool below.
    fx.pool.begin()
    withTransform({
        translate(S.x.toFloat(), S.y.toFloat())
        rotate(S.er.toFloat(), Offset.Zero)
        scale(S.s.toFloat(), S.s.toFloat(), Offset.Zero)
        // Places the model's (32, 79.5) at S's position after rotation and scaling.
        translate(-32f, -79.5f)
    }) {
        drawEimiFx(Q, acc, art, fx, hooks)
        drawFistsOnTop(Q, fx, hooks)
    }
    // точки рук и головы, переведённые из координат модели в экранные (g2s)
    val hands = Hands(
        S.g2sX(Q.armR.tipX, Q.armR.tipY), S.g2sY(Q.armR.tipX, Q.armR.tipY),
        S.g2sX(Q.armR.hx, Q.armR.hy), S.g2sY(Q.armR.hx, Q.armR.hy),
        S.g2sX(Q.armL.tipX, Q.armL.tipY), S.g2sY(Q.armL.tipX, Q.armL.tipY),
        S.g2sX(Q.armL.hx, Q.armL.hy), S.g2sY(Q.armL.hx, Q.armL.hy),
        S.g2sX(pres.last.headX + 11.5, pres.last.headY - 10.5), S.g2sY(pres.last.headX + 11.5, pres.last.headY - 10.5),
    )
    // The head point is offset (11.5, −10.5) from the head, in model units, before conversion to
    // screen coordinates.
    for (p in frame.draw(hands, fx.pool)) drawPrim(p, scene)
}

private fun DrawScope.drawPrim(p: Prim, scene: FxScene) {
    if (p.op <= 0.003) return
    val alpha = c01(p.op).toFloat()
    // emit applies the optional clip, and paint draws the fill before the stroke.
    fun emit() {
        fun paint() {
            // fillHeart — заливка градиентом сердца сцены, иначе — сплошным цветом
            if (p.fillHeart) drawPath(p.path, scene.heartBrush(p.path), alpha = alpha)
            else p.fill?.let { drawPath(p.path, it, alpha = alpha) }
            // Round caps imply round joins; otherwise the join is round only when p.join is set,
            // else mitred, and dashes start at phase 0.
            val strokeColor = p.stroke
            if (strokeColor != null) {
                drawPath(
                    path = p.path, color = strokeColor, alpha = alpha,
                    style = Stroke(
                        width = p.sw.toFloat(),
                        cap = if (p.cap) StrokeCap.Round else StrokeCap.Butt,
                        join = if (p.cap || p.join) StrokeJoin.Round else StrokeJoin.Miter,
                        pathEffect = p.dash?.let { PathEffect.dashPathEffect(it, 0f) },
                    ),
                )
            }
        }
        // заливка и штрих обрезаются одним прямоугольником
        p.clip?.let { c ->
            clipRect(c.left, c.top, c.right, c.bottom) { paint() }
            // Returning here keeps the primitive from being painted a second time unclipped.
            return
        }
        paint()
    }
    // Rotation and scale act about (cx, cy), and the result is then moved by (tx, ty).
    p.tf.let { tf -> if (tf == null) emit() else withTransform({
        translate(tf.tx.toFloat(), tf.ty.toFloat())
        translate(tf.cx.toFloat(), tf.cy.toFloat())
        rotate(tf.rot.toFloat(), Offset.Zero)
        scale(tf.s.toFloat(), tf.s.toFloat(), Offset.Zero)
        translate(-tf.cx.toFloat(), -tf.cy.toFloat())
    }) { emit() } }
}
