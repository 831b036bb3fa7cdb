/*
 * Draws the success stamp as two canvases stacked in one box: a face that swoops down and lands,
 * and ink drops that fly out after it lands. Both read the time from scene.clock and the landing
 * moment from scene.impactMs. The face starts moving 220 ms before impact, and the drops start at
 * impact. The variant picks the ring label, which keys the remembered StampInk, and also picks the
 * centre mark.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.testTag
import ru.valvotra.vpn.ui.compose.theme.brand
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Печать успеха: лицо печати и разлетающиеся брызги. Время берётся из [KassaScene.clock].
 */
@Composable
fun KassaStamp(
    data: SuccessModalData,
    scene: KassaScene,
    modifier: Modifier,
) {
    // Every branch of the exhaustive when assigns both values. Only SeatsAdded sets runes, to a
    // plus sign followed by the new seat count.
    val ring: String
    val runes: String?
    when (data) {
        is SuccessModalData.Payment -> {
            ring = "ОПЛАЧЕНО"; runes = null
        }
        is SuccessModalData.SeatsAdded -> {
            ring = "МЕСТА ДОБАВЛЕНЫ"; runes = "+${newSeatsOf(data)}"
        }
        is SuccessModalData.PromoCode -> {
            ring = "КОД ПРИНЯТ"; runes = null
        }
    }
    // Keyed on ring, so the ink is rebuilt only when the label changes, not on every frame.
    val ink = remember(ring) { StampInk(ring) }
    Box(
        modifier = modifier.testTag("success_stamp"),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    val t = scene.clock.invoke()
                    val impact = scene.impactMs
                    // The descent starts 220 ms before impact, so printP reaches 1 exactly at
                    // impact.
                    val useFrom = impact - 220f

                    // Печать: навис (1.9) → inCubic → присад (1.0).
                    val printP = span(t, useFrom, 220f)
                    val eased = inCubic(printP)

                    // At the halfway point printP is 0.5 and eased is 0.125, so scale is about
                    // 1.79. The stamp shrinks slowly at first and fast near impact.
                    val scale = if (t < impact) {
                        mix(1.9f, 1f, eased)
                    } else {
                        // Отскок после удара (1 → 1.04 → 1).
                        sin(KASSA_PI * span(t, impact, 200f)) * 0.04f + 1f
                    }

                    // Видимость: проявление за 70 мс с начала спуска.
                    alpha = (if (t < useFrom) 0f else min(1f, (t - useFrom) / 70f)) * 0.92f

                    // The tilt follows the same curve: −22° at the start, about −19.25° halfway,
                    // and 0° from impact on.
                    rotationZ = mix(-22f, 0f, eased)
                    scaleX = scale
                    scaleY = scale
                },
            onDraw = { stampFace(data, runes, ink) },
        )
        // The drops have their own canvas, so the face's scale, tilt and fade do not apply to
        // them.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .testTag("success_stamp_drops")
                .graphicsLayer(),
            onDraw = { stampDrops(ink, scene.clock.invoke(), scene.impactMs) },
        )
    }
}

/** Лицо печати в координатах 120×120, масштабируется под ширину. */
private fun DrawScope.stampFace(
    data: SuccessModalData,
    runes: String?,
    ink: StampInk,
) {
    // At a width of 240 px the scale is 2, so the outer ring of radius 56 spans 112 px.
    val scale = size.width / 120f
    val c = Offset(60f, 60f)
    withTransform({
        scale(scale, scale, Offset.Zero)
        rotate(-12f, c)
    }) {
        // Подложка печати.
        drawCircle(color = brand.copy(alpha = 0.06f), radius = 56f, center = c)
        drawCircle(
            color = brand,
            radius = 56f,
            center = c,
            style = Stroke(width = 3.2f),
        )
        drawCircle(
            color = brand,
            radius = 35f,
            center = c,
            style = Stroke(width = 1.6f),
        )
        // Надпись по окружности.
        drawContext.canvas.nativeCanvas.drawTextOnPath(ink.text, ink.circle, 0f, 0f, ink.ring)
        // The centre mark depends on the variant: a stroked tick for Payment, the runes text for
        // SeatsAdded, and a filled star for the remaining PromoCode.
        if (data is SuccessModalData.Payment) {
            drawPath(ink.tick, brand, style = Stroke(
                width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        } else if (data is SuccessModalData.SeatsAdded) {
            if (runes != null) {
                // Native calls draw on the same transformed canvas, so the text also gets the
                // scale and the −12° rotation. The value y + 10 is the text baseline.
                drawContext.canvas.nativeCanvas.drawText(runes, c.x, c.y + 10f, ink.plus)
            }
        } else {
            drawPath(ink.star, brand)
        }
    }
}

/** Брызги после удара: разлетаются от печати и бледнеют к концу. */
private fun DrawScope.stampDrops(ink: StampInk, t: Float, impact: Float) {
    // Before impact, span is 0, so nothing is drawn.
    val p = outCubic(span(t, impact, 520f))
    if (p <= 0f) return
    val scale = size.width / 120f
    // Drops stay opaque up to 60% progress, then fade toward 0.55. At p = 0.8 the alpha is 0.775.
    val alpha = if (p < 0.6f) 1f else mix(1f, 0.55f, (p - 0.6f) / 0.4f)
    // This loop needs at least 11 entries in both dropSize and dropAngle.
    for (i in 0 until 11) {
        val dropSize = ink.dropSize[i]
        // Larger drops fly farther. A drop of size 4 ends 64 design units from the centre.
        val travel = mix(50f, 1.5f * dropSize + 58f, p)
        val cx = (cos(ink.dropAngle[i]) * travel + 60f) * scale
        val cy = (sin(ink.dropAngle[i]) * travel + 60f) * scale
        // A drop reaches its full radius by p = 0.25.
        val r = dropSize * min(1f, 4f * p)
        drawCircle(color = brand, radius = r * scale, center = Offset(cx, cy), alpha = alpha)
    }
}
