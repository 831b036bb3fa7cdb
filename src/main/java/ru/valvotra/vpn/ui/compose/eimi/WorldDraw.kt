/*
 * Renders a layered world backdrop in a Compose DrawScope, in scene units where x runs from -260
 * to 260 and HZ marks the horizon. drawWorld paints the home scene at full weight first, then each
 * scene of the WorldFrame by its weight. Within a scene it draws sky, celestial, far, ground with
 * mirrored window reflections, near art, six lit-window bands and a flag pole. Each layer fades in
 * through smoothstep over its own weight range, so a rising weight brings the layers in one after
 * another. drawPole shows the 30×20 flag from drawWorldFlag, or from a caller's flag lambda, as
 * nine vertical strips shifted by a travelling sine wave.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import ru.valvotra.vpn.ui.compose.eimi.Svg.dash
import ru.valvotra.vpn.ui.compose.eimi.Svg.radialAt
import ru.valvotra.vpn.ui.compose.eimi.Svg.rgb
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Линия горизонта сцены. */
val HZ = 56f
/**
 * Height of the solid sky0 block above the gradient, which starts at -290, so the sky also covers
 * views reaching above that edge.
 */
private const val SKY_REACH = 1000f
/**
 * Colour at the bottom of the ground gradient, also used as the solid fill below y=190.
 */
private val GROUND_END = rgb("#04150f")

/**
 * Rounds to one decimal, e.g. 2.46 → round(24.6)=25 → 2.5.
 */
fun f1(n: Double): Float = (Math.round(n * 10) / 10.0).toFloat()

/**
 * Draws the flag for an id in a 30×20 box at the origin. Callers scale it. An unknown id gets the
 * fallback panel.
 */
fun DrawScope.drawWorldFlag(id: String) {
    when (id) {
        "us" -> {
            val W = 30f; val H = 20f
            rectFill(0f, 0f, W, H, Color.White)
            // красные полосы через одну, координаты округлены до сотых
            for (i in 0 until 13 step 2) rectFill(0f, (Math.round(i * H / 13.0 * 100) / 100.0).toFloat(), W, (Math.round(H / 13.0 * 100) / 100.0).toFloat(), rgb("#B22234"))
            // The canton height 10.77 equals seven stripe heights (7×20/13). The 4×5 dots have
            // centres from x 1.4 to 11.0 and y 1.4 to 9.2, so all of them sit inside it.
            rectFill(0f, 0f, 12.5f, 10.77f, rgb("#3C3B6E"))
            for (r in 0 until 4) for (c in 0 until 5) circle(1.4f + c * 2.4f, 1.4f + r * 2.6f, 0.45f, Color.White)
            return
        }
        "fr" -> { val W = 30f; rectFill(0f, 0f, W / 3, 20f, rgb("#0055A4")); rectFill(W / 3, 0f, W / 3, 20f, Color.White); rectFill(2 * (W / 3), 0f, W / 3, 20f, rgb("#EF4135")); return }
        "it" -> { val W = 30f; rectFill(0f, 0f, W / 3, 20f, rgb("#009246")); rectFill(W / 3, 0f, W / 3, 20f, Color.White); rectFill(2 * (W / 3), 0f, W / 3, 20f, rgb("#CE2B37")); return }
        "de" -> { rectFill(0f, 0f, 30f, 6.67f, rgb("#111111")); rectFill(0f, 6.67f, 30f, 6.67f, rgb("#DD0000")); rectFill(0f, 13.33f, 30f, 6.67f, rgb("#FFCE00")); return }
        "fi" -> { rectFill(0f, 0f, 30f, 20f, Color.White); rectFill(8.2f, 0f, 5.4f, 20f, rgb("#002F6C")); rectFill(0f, 7.3f, 30f, 5.4f, rgb("#002F6C")); return }
        "nl" -> { rectFill(0f, 0f, 30f, 6.67f, rgb("#AE1C28")); rectFill(0f, 6.67f, 30f, 6.67f, Color.White); rectFill(0f, 13.33f, 30f, 6.67f, rgb("#21468B")); return }
        "ee" -> { rectFill(0f, 0f, 30f, 6.67f, rgb("#0072CE")); rectFill(0f, 6.67f, 30f, 6.67f, rgb("#111111")); rectFill(0f, 13.33f, 30f, 6.67f, Color.White); return }
        "lv" -> { rectFill(0f, 0f, 30f, 8f, rgb("#9E3039")); rectFill(0f, 8f, 30f, 4f, Color.White); rectFill(0f, 12f, 30f, 8f, rgb("#9E3039")); return }
        "kz" -> {
            // A dashed ring of radius 5.2 around a disc of radius 3.1, both centred at (16, 8.4),
            // plus two WorldFlagArt paths, all in one colour.
            rectFill(0f, 0f, 30f, 20f, rgb("#00AFCA"))
            val y = rgb("#FEC50C")
            circleStroke(16f, 8.4f, 5.2f, y, 1.6f, dash = dash(1f, 1.05f, 0f))
            circle(16f, 8.4f, 3.1f, y)
            fill(WorldFlagArt.kzBird, y); stroke(WorldFlagArt.kzBar, y, 1.3f, dash = dash(1.2f, 0.7f, 0f))
            return
        }
        "md" -> { rectFill(0f, 0f, 10f, 20f, rgb("#0046AE")); rectFill(10f, 0f, 10f, 20f, rgb("#FFD200")); rectFill(20f, 0f, 10f, 20f, rgb("#CC092F")); fill(WorldFlagArt.mdShield, rgb("#B07A2A")); return }
        "at" -> { rectFill(0f, 0f, 30f, 6.67f, rgb("#C8102E")); rectFill(0f, 6.67f, 30f, 6.67f, Color.White); rectFill(0f, 13.33f, 30f, 6.67f, rgb("#C8102E")); return }
        else -> {
            // Fallback: a dark panel with two star paths, the second at 0.8 alpha.
            val W = 30f; val H = 20f
            rectFill(0f, 0f, W, H, rgb("#0b1f17"))
            fill(WorldFlagArt.autoStar, rgb("#00FFA3"))
            fill(WorldFlagArt.autoStar2, rgb("#00FFA3"), 0.8f)
        }
    }
}
/**
 * Clamps (x−a)/(b−a) to [0,1] and applies 3t²−2t³, e.g. a=0, b=0.38, x=0.19 gives t=0.5 and a
 * result of 0.5.
 */
private fun smoothstep(a: Float, b: Float, x: Float): Float {
    val t = max(0f, min(1f, (x - a) / (b - a))); return t * t * (3 - 2 * t)
}

/**
 * The home scene is always opaque. Other scenes fade in as weight w moves from a to b.
 */
private fun layerAlpha(home: Boolean, w: Float, a: Float, b: Float) = if (home) 1f else smoothstep(a, b, w)

/**
 * Flips horizontally about x=0. Scene art is centred on 0, so the mirrored art stays in the same
 * −260..260 band.
 */
private fun DrawScope.mirrored(on: Boolean, block: DrawScope.() -> Unit) {
    if (!on) { block(); return }
    withTransform({ scale(-1f, 1f, Offset.Zero) }) { block() }
}

/**
 * requireNotNull throws if a scene has a far path but no farFill. farExtra is drawn afterwards,
 * over the path.
 */
private fun DrawScope.drawFar(far: Path, sc: Scene) {
    fill(far, requireNotNull(sc.farFill))
    sc.farExtra(this)
}

fun DrawScope.drawWorld(w: WorldFrame, plugArt: PlugArt, eimiFlag: DrawScope.(String) -> Unit) {
    // Home comes first with weight 1.0, so every later scene paints over it.
    val scenes = listOf("home" to 1.0) + w.scenes.map { it.id to it.w }
    // Fog of 0.01 or less counts as none.
    val fl = if (w.fog > 0.01) w.fog.toFloat() else 0f
    val t = w.t

    for ((id, wd) in scenes) {
        val sc = WorldArt.scene(id)
        val wt = wd.toFloat()
        val home = id == "home"

        val skyA = layerAlpha(home, wt, 0f, 0.38f)
        if (skyA > 0.002f) {
            drawRect(
                brush = Brush.verticalGradient(
                    0f to sc.sky0, 0.55f to sc.sky1, 1f to sc.sky2,
                    startY = -270f, endY = HZ
                ),
                topLeft = Offset(-260f, -290f),
                size = Size(520f, HZ + 290f),
                alpha = skyA
            )
            // Solid sky0 from -1290 up to -290, continuing the gradient's top colour.
            drawRect(sc.sky0, Offset(-260f, -290f - SKY_REACH), Size(520f, SKY_REACH), skyA)
            val glow = radialAt(
                0f, HZ, 230f, 78.200005f,
                0f to sc.glow.copy(alpha = 0.55f), 1f to sc.glow.copy(alpha = 0f)
            )
            // The glow fades from sc.glow at 0.55 alpha to transparent and covers y −40 down to
            // the horizon.
            drawRect(glow, Offset(-260f, -40f), Size(520f, HZ + 40f), skyA)

            // Arrival flash for the arriving scene: sin(min(1,k)·π)·0.9 peaks at 0.9 when k=0.5
            // and returns to about 0 at k≥1.
            val arrA = if (w.arriveId == id && !w.calm) (sin(min(1.0, w.arriveK) * Math.PI) * 0.9).toFloat() else 0f
            if (arrA > 0.002f) drawRect(glow, Offset(-260f, -80f), Size(520f, HZ + 80f), arrA * skyA)
        }

        val mir = sc.mirror

        // Start points of 0, 0.12, 0.24, 0.30 and 0.36 order the fade-ins: sky, celestial, far,
        // ground, near.
        val cA = layerAlpha(home, wt, 0.12f, 0.52f)
        if (cA > 0.002f) drawIntoLayer(cA, -260f, -290f, 260f, HZ + 10f) {
            // mirrored is called on the outer DrawScope receiver.
            this@drawWorld.mirrored(mir) { sc.cel(this, t, w.calm) }
        }

        val uA = layerAlpha(home, wt, 0.24f, 0.66f)
        val far = sc.far
        if (uA > 0.002f && far != null) {
            drawIntoLayer(uA, -260f, -290f, 260f, HZ + 10f) { this@drawWorld.mirrored(mir) { drawFar(far, sc) } }
        }

        val gA = layerAlpha(home, wt, 0.30f, 0.72f)
        // Covers everything below y=190, where the ground gradient ends.
        if (gA > 0.002f) drawRect(GROUND_END, Offset(-260f, 190f), Size(520f, 1000f), gA)
        if (gA > 0.002f) drawIntoLayer(gA, -260f, HZ - 1f, 260f, 200f) {
            drawRect(
                Brush.verticalGradient(0f to sc.fill, 1f to GROUND_END, startY = HZ, endY = 190f),
                Offset(-260f, HZ), Size(520f, 150f)
            )
            this@drawWorld.mirrored(mir) {
                sc.ground(this, t, w.calm)
                if (sc.reflections.isNotEmpty()) {
                    // Reflections appear only once the weight passes 0.6. The pulse swings between
                    // 0.6 and 1.0 unless calm, and fog removes up to 60%. For a wet scene with
                    // pool 1, pulse 1 and fl 0.5, alpha is 0.34×0.7 = 0.238.
                    val pool = smoothstep(0.6f, 1f, wt)
                    val pulse = if (w.calm) 1f else (0.8 + 0.2 * sin(t * 1.7)).toFloat()
                    val refA = (if (sc.wet) 0.34f else 0.14f) * pool * pulse * (1f - 0.6f * fl)
                    // Maps y to 2·HZ+2−y, a mirror about y=HZ+1, so a window at y=40 reflects to
                    // y=74. Dry scenes draw reflections at 70% height.
                    if (refA > 0.002f) withTransform({ translate(0f, HZ * 2f + 2f); scale(1f, -1f, Offset.Zero) }) {
                        for (r in sc.reflections) rectFill(r.x, r.y, r.w, if (sc.wet) r.h else r.h * 0.7f, sc.win, refA)
                    }
                }
            }
        }

        val nA = layerAlpha(home, wt, 0.36f, 0.80f)
        if (nA > 0.002f) drawIntoLayer(nA, -260f, -290f, 260f, HZ + 10f) {
            this@drawWorld.mirrored(mir) { sc.near(this, t, w.calm) }
        }

        mirrored(mir) {
            // Home takes band alphas straight from homeLife, which needs six entries. Elsewhere
            // band k fades in over [0.52+0.075k, 0.60+0.075k], so band 5 fades in over [0.895,
            // 0.975].
            for (band in 0 until 6) {
                val base = if (home) w.homeLife[band].toFloat()
                else smoothstep(0.52f + band * 0.075f, 0.60f + band * 0.075f, wt)

                var a = base
                if (fl > 0f && !home) {
                    // Per-band flicker, each band with its own frequency and phase. The factor
                    // lies between 1−0.95·fl and 1−0.55·fl, so full fog gives 0.05 to 0.45.
                    val fog = 1f - fl * (0.55f + 0.4f * max(0.0, sin(t * (5 + band * 1.7) + band * 2)).toFloat())
                    a *= fog
                }
                if (w.arriveId == id && w.arriveK > 0.0 && !w.calm) {
                    // Band k's boost starts 0.08 later in st per band. With arriveK 0.5, band 0
                    // has st=0.7 and sin(0.7π)≈0.81, giving about ×1.49, and the result is capped
                    // at 1.
                    val st = min(1.0, w.arriveK * 1.4 - band * 0.08)
                    val arr = 1f + 0.6f * max(0.0, sin(st * Math.PI)).toFloat()
                    a = min(1f, a * arr)
                }
                if (a <= 0.002f) continue
                for (p in sc.buckets[band]) roundRect(p.x, p.y, p.w, p.h, 0.5f, sc.win, a)
            }
        }

        // Only scenes with a nonzero side get a pole. It is drawn outside mirrored, so it always
        // stands at x=60, and it is fully in by weight 0.12.
        if (sc.side != 0) {
            val poleA = layerAlpha(home, wt, 0.010f, 0.12f)
            if (poleA > 0.002f) drawIntoLayer(poleA, 20f, -60f, 100f, HZ + 4f) {
                drawPole(sc, id, w, plugArt, eimiFlag, wt, fl)
            }
        }
    }
}

private fun DrawScope.drawPole(
    sc: Scene, id: String, frame: WorldFrame, plug: PlugArt,
    drawEimiFlag: DrawScope.(String) -> Unit,
    wt: Float, fl: Float
) {
    // The pole rises from the horizon at x=60 up to y=−40, with a short foot bar.
    val px = 60f; val py = HZ; val top = -40f
    val metal = rgb("#D9F2EA")
    line(px, py, px, top, metal, 1.6f, alpha = 0.85f)
    circle(px, top - 1.6f, 2f, metal)
    line(px - 5f, py, px + 5f, py, metal, 1.6f, alpha = 0.6f)
    // A missing spark entry becomes −1 and draws nothing. For sp in [0,1) the dash phase is
    // (sp−0.14)·74, which is zero at sp=0.14.
    val sp = frame.spark[id] ?: -1.0
    if (sp >= 0.0 && sp < 1.0) {
        val phase = (sp.toFloat() - 0.14f) * 74f
        stroke(WorldFlagArt.poleSpark, rgb("#FFE3A8"), 2.2f, cap = StrokeCap.Round, dash = dash(10.36f, 74f, phase))
    }

    translate(px, 34f) {
        roundRect(-3f, -15f, 6f, 30f, 1.5f, rgb("#1b2420"))
        roundRectStroke(-3f, -15f, 6f, 30f, 1.5f, metal, 0.6f, 0.3f)
        // getValue throws if PLUG_OF has no entry for the id. A missing lit value means 0.
        val asset = EimiEngine.PLUG_OF.getValue(id)
        drawSocket(plug, asset, sc.acc, (frame.lit[id] ?: 0.0).toFloat())
    }

    // Rise is clamped to [0,1] and scaled by hoistOf of the weight. The flag top goes from 6.0 at
    // riseV 0 to −39.0 at riseV 1.
    val riseV = (frame.rise[id] ?: 0.0).coerceIn(0.0, 1.0) * EimiEngine.hoistOf(wt.toDouble())
    val topY = lerp(6.0, -39.0, riseV).toFloat()
    // A missing flagIn value shows the flag fully.
    val flagIn = (frame.flagIn[id] ?: 1.0).coerceIn(0.0, 1.0).toFloat()
    if (flagIn > 0.002f) {
        val fh = 16f
        val n = 9
        // The 30×20 flag art is scaled by 0.8 on both axes (16/20), making it 24×16, split into
        // nine strips 24/9≈2.67 wide.
        val sw = (24.0 / n).toFloat()
        // The amplitude is 0 when calm, 0.5 below weight 0.85 and up to 1.8 at weight 1,
        // multiplied by up to 1.6 under fog.
        val wave = if (frame.calm) 0f else (0.5f + 1.3f * smoothstep(0.85f, 1f, wt)) * (1f + 0.6f * fl)

        drawIntoLayer(flagIn, px - 2f, topY - 6f, px + 24f + 2f, topY + fh + 6f) {
            translate(px, topY) {
                for (i in 0 until n) {
                    val u = i.toFloat() / (n - 1)
                    // u runs from 0 at the pole to 1 at the free edge, so the offset
                    // wave·u·sin(ph) leaves strip 0 still. ph moves with frame.t.
                    val ph: Double = u * 5.2 - frame.t * 5.6
                    val yOff = wave * u * sin(ph).toFloat()
                    val x = i * sw
                    // Each strip draws the whole flag shifted by yOff and clipped to its column.
                    // The clip reaches 0.25 past the strip into the next one.
                    clipRect(x, yOff, x + sw + 0.25f, yOff + fh) {
                        withTransform({
                            translate(0f, yOff)
                            scale(scaleX = 0.8f, scaleY = fh / 20f, pivot = Offset.Zero)
                        }) {
                            drawEimiFlag(id)
                        }
                        // Black shading of up to 0.22·u·min(1, wave) falls only where cos(ph) is
                        // positive.
                        val a = if (frame.calm) 0f else max(0.0, cos(ph)).toFloat() * 0.22f * u * min(1f, wave)
                        if (a > 0.002f) rectFill(x, yOff, sw + 0.25f, fh, Color.Black, a)
                    }
                }
            }
        }
    }
}
