package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

private const val CURL_SWEEP = 143.23946f
/**
 * Converts radians to degrees, because Compose rotate takes degrees.
 */
private const val DEG = 57.29578f

/**
 * Renders one confetti layer. The same Confetti instance draws the back layer and the front layer,
 * selected by [front].
 */
fun DrawScope.drawConfetti(c: Confetti, ink: ConfettiInk, tMs: Float, front: Boolean, dim: Float) {
    if (!c.resolved) return
    for (i in 0 until c.size) {
        // Each piece belongs to one layer, so across the back and front passes it is drawn exactly
        // once.
        if (c.front[i] != front) continue
        val age = tMs - c.t0[i]
        // Pieces not yet launched or past their life are skipped, so the fade terms below stay
        // between 0 and 1.
        if (age < 0f || age > c.life[i]) continue
        if (c.shape[i] >= 5) {
            drawSpark(c, ink, i, age)
            continue
        }

        val tS = age / 1000f
        val life = c.life[i] / 1000f

        // Exponential drag drives position/velocity; flutter swings the piece on a perpendicular axis.
        val k = c.k[i]
        // Closed-form motion under linear drag. At tS = 0 damp is 0 and the piece sits at its
        // origin, and the fall speed tends toward g / k, so k must be nonzero. Flutter is scaled
        // by damp so it grows from zero instead of jumping at launch.
        val damp = 1f - exp(-k * tS)
        val ti = c.g[i] / k
        val x = c.ox[i] + c.vx[i] / k * damp + c.wa[i] * sin(c.wf[i] * tS + c.wp[i]) * damp
        val y = c.oy[i] + (c.vy[i] - ti) / k * damp + ti * tS

        // Fades in over the first 0.06 s and linearly out over the last 32% of life. With a 2 s
        // life, the fade-out starts at 1.36 s and reaches 0 at 2 s.
        val fade = min(1f, tS / 0.06f) * dim *
            (if (tS > 0.68f * life) (life - tS) / (life * 0.32f) else 1f)
        val face = abs(cos(c.fp[i] + c.fs[i] * tS))
        val rot = (c.r0[i] + c.rs[i] * tS) * DEG
        val w = c.w[i]
        val col = ink.palette[c.color[i]]

        if (c.shape[i] == 3) {
            // Flat squares glint: alpha follows a sharpened cosine of the flutter face.
            val a = (fade * (0.2f + 0.8f * face.pow(6f))).coerceIn(0f, 1f)
            withTransform({
                translate(x, y)
                rotate(rot, pivot = Offset.Zero)
            }) {
                drawRect(col, Offset(-w / 2f, -w / 2f), Size(w, w), alpha = a)
            }
        } else {
            // Out-of-plane flutter = cosine foreshortening via a local scale.
            val sx = 0.82f * face + 0.18f
            val a = (fade * (0.5f + 0.5f * face)).coerceIn(0f, 1f)
            withTransform({
                translate(x, y)
                rotate(rot, pivot = Offset.Zero)
                scale(1f, sx, pivot = Offset.Zero)
            }) {
                // Codes 2 and 4 both draw the curl arc.
                when (c.shape[i]) {
                    0 -> drawRect(col, Offset(-w / 2f, -c.h[i] / 2f), Size(w, c.h[i]), alpha = a)
                    1 -> drawCircle(col, radius = w / 2f, center = Offset.Zero, alpha = a)
                    else -> drawArc(
                        col, 0f, CURL_SWEEP, useCenter = false,
                        topLeft = Offset(-w, -w), size = Size(w * 2f, w * 2f),
                        alpha = a, style = ink.curl,
                    )
                }
            }
        }
    }
}

/** A four-point star on the shared sprite: twinkle is the flutter face axis, fall matches a piece's. */
private fun DrawScope.drawSpark(c: Confetti, ink: ConfettiInk, i: Int, age: Float) {
    val life01 = age / c.life[i]
    val tS = age / 1000f
    val k = c.k[i]
    val damp = 1f - exp(-k * tS)
    val ti = c.g[i] / k
    val x = c.ox[i] + c.vx[i] / k * damp + c.wa[i] * sin(c.wf[i] * tS + c.wp[i]) * damp
    val y = c.oy[i] + (c.vy[i] - ti) / k * damp + ti * tS
    val scale = sparkScale(c, i, age)
    // The ramp-in makes the scale 0 at age 0, so nothing is drawn then.
    if (scale <= 0f) return
    withTransform({
        translate(x, y)
        rotate((c.r0[i] + 0.9f * life01) * DEG, pivot = Offset.Zero)
        scale(scale, scale, pivot = Offset.Zero)
    }) {
        drawCircle(ink.halo, radius = ConfettiInk.SPRITE_HALF, center = Offset.Zero)
        drawPath(ink.star, Color.White)
    }
}

/** Spark scale relative to the sprite: twinkle pulse times life fade, sized by the piece width. */
fun sparkScale(c: Confetti, i: Int, age: Float): Float {
    val life01 = age / c.life[i]
    val pulse = 0.5f + 0.5f * abs(sin(c.fp[i] + c.fs[i] * (age / 1000f)))
    // Ramps in over the first 10% of life and out over the last 30%, while the pulse stays between
    // 0.5 and 1.
    val fade = (if (life01 > 0.7f) (1f - life01) / 0.3f else 1f) * min(1f, life01 * 10f)
    // Maps the sprite half-size to the piece width, so w = 8 gives 0.25.
    return fade * pulse * c.w[i] / ConfettiInk.SPRITE_HALF
}

/**
 * The slot highlight: a radial blob over the slot. Normalized age sets the envelope — a rise over the
 * first 12%, then a power-eased decay. Sized per slot via [Confetti.flashWide].
 */
fun DrawScope.drawSlotFlash(c: Confetti, ink: ConfettiInk, tMs: Float) {
    if (!c.resolved) return
    repeat(c.flashes) { i ->
        val u = (tMs - c.flashT0[i]) / c.flashDur[i]
        if (u <= 0f || u >= 1f) return@repeat
        // Linear rise to 1 at u = 0.12, then decay to 0 at u = 1. At u = 0.56, env is 0.5^1.6,
        // about 0.33.
        val env = if (u < 0.12f) u / 0.12f else (1f - (u - 0.12f) / 0.88f).pow(1.6f)
        val a = c.flashAlpha[i] * env
        val rx = c.slotWidth * c.flashWide[i] / 2f
        val ry = c.flashHigh[i] / 2f
        if (rx <= 0f || ry <= 0f) return@repeat

        withTransform({
            translate(c.slotMidX, c.slotMidY)
            // Stretching the unit circle by rx and ry makes an ellipse, and the unit-radius
            // gradient stretches with it.
            scale(rx, ry, pivot = Offset.Zero)
        }) {
            drawCircle(ink.flash, radius = 1f, center = Offset.Zero, alpha = a.coerceIn(0f, 1f))
        }
    }
}
