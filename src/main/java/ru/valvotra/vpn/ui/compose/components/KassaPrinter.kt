/*
 * Draws the upper part of an animated receipt printer: a body with an LED and an LCD panel, plus a
 * slot strip whose layout coordinates are stored in scene.anchors.slot when it is placed. Each
 * moving value is recomputed from scene.clock() in milliseconds inside graphicsLayer or draw
 * lambdas, and the body's drop and bounce are also keyed to scene.impactMs. The SuccessModalData
 * variant chooses the LCD title, the subtitle and the result icon. Body paths and brushes are
 * built inside drawWithCache and counted in KassaProbe.bodyBuilds, while the icon's stroke objects
 * come from an LcdInk remembered per density.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.brand
import kotlin.math.sin

/**
 * Печатающее устройство кассы: корпус с LED и LCD-панелью и щель для чека.
 *
 * Вся анимация считается по [KassaScene.clock]:
 *  • корпус выезжает сверху (translateY -10 → 0) и проявляется за первые 380 мс;
 *  • с impactMs — короткий подскок корпуса (до 3.4 dp) за 210 мс;
 *  • LED тусклый до 300 мс, мигает в интервале 380..1680 мс, затем горит ровно;
 *  • LCD: до 1560 мс — три пульсирующие точки и заголовок; затем заголовок уходит вверх,
 *    снизу въезжает итоговый текст, а на месте точек появляется иконка результата.
 */
@Composable
internal fun KassaPrinter(
    data: SuccessModalData,
    scene: KassaScene,
    modifier: Modifier,
) {
    // Only PromoCode gets the coupon title; every other variant falls into the receipt title.
    val title = when (data) {
        is SuccessModalData.PromoCode -> "ПЕЧАТЬ КУПОНА"
        else -> "ПЕЧАТЬ ЧЕКА"
    }
    // Used as an expression with no else branch, so these three branches cover every
    // SuccessModalData subtype; adding a subtype makes this fail to compile until it is handled
    // here.
    val subtitle = when (data) {
        is SuccessModalData.Payment -> "ОПЛАЧЕНО"
        is SuccessModalData.SeatsAdded -> "МЕСТА +${newSeatsOf(data)}"
        is SuccessModalData.PromoCode -> "КОД ПРИНЯТ"
    }

    // выезд корпуса за 380 мс и подскок после impactMs; смещение переводится в пиксели
    // через density.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .kassaWiden(8.dp)
            .graphicsLayer {
                // The entry progress we runs from 0 to 1 over the first 380 ms and drives both the
                // slide from -10 dp and the alpha, so the body is invisible at t = 0.
                val t = scene.clock().toFloat()
                val we = outCubic(span(t, 0f, 380f))
                val impactLocal = scene.impactMs.toFloat()
                val tb = span(t, impactLocal, 210f)
                // The t < impactLocal guard keeps the bounce at zero before the impact. After it,
                // the negative sign lifts the body upward, by at most 3.4 dp where sin reaches 1,
                // and the damping factor (1 - 0.4·tb) shrinks from 1 at tb = 0 to 0.6 at tb = 1.
                val bounce = if (t < impactLocal) 0f else (sin(KASSA_PI * outQuad(tb)) * -3.4f) * (1f - tb * 0.4f)
                // Offsets are in dp, so they are multiplied by the layer's density to get pixels;
                // at density 2 the starting -10 dp becomes -20 px.
                translationY = (mix(-10f, 0f, we) + bounce) * density
                alpha = we
            },
    ) {
        // ─ корпус: тёмный вертикальный градиент и светлые блики
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .drawWithCache { printerBody(this) },
        ) {
            // LED и LCD-панель
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // LED: яркость зависит от времени сцены
                Canvas(
                    modifier = Modifier
                        .size(8.dp)
                        .testTag("success_led")
                        .graphicsLayer(),
                ) { led(this, scene.clock().toFloat()) }

                // weight(1f) gives the LCD all the row width left after the 8 dp LED, the 10 dp
                // spacing and the 14 dp side padding.
                Lcd(data, title, subtitle, scene, Modifier.weight(1f))
            }
        }

        // ─ щель для чека; её положение передаётся в scene.anchors
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .kassaPullUp(3.dp)
                .padding(horizontal = 10.dp)
                .height(12.dp)
                .onPlaced { scene.anchors.slot = it }
                .clip(RoundedCornerShape(bottomStart = 9.dp, bottomEnd = 9.dp))
                .background(SlotFace)
                .drawBehind { slotHead(this) },
        )
    }
}

/**
 * Stops of the body's vertical gradient, applied at fractions 0, 0.55 and 1 of the height in
 * printerBody.
 */
private val BodyTop = Color(0xFF29342E)
private val BodyMid = Color(0xFF1B231F)
private val BodyBottom = Color(0xFF121815)
private val LcdFace = Color(0xFF03120B)
/**
 * Fill of the slot strip beneath the body, drawn before slotHead paints over it.
 */
private val SlotFace = Color(0xFF050806)

/**
 * Корпус принтера: путь и кисти строятся в кэше отрисовки, каждое построение
 * учитывается в [KassaProbe.bodyBuilds].
 */
private fun printerBody(cache: CacheDrawScope): DrawResult {
    // Counts each cache build; drawWithCache rebuilds when the size changes or when state read in
    // this block changes, so the counter shows how often the path and brushes were recreated.
    KassaProbe.bodyBuilds++
    val r = cache.run { 22.dp.toPx() }
    val rBottom = cache.run { 10.dp.toPx() }
    // The top corners use 22 dp and the bottom corners use 10 dp, so the body looks rounder on top
    // than where it meets the slot.
    val path = Path().apply { addRoundRectCompat(cache.size.width, cache.size.height, r, rBottom) }
    val body = Brush.verticalGradient(
        0f to BodyTop,
        0.55f to BodyMid,
        1f to BodyBottom,
    )
    // A faint white glow centred on the top edge, with a radius of 60% of the width, drawn over
    // the body gradient along the same path.
    val highlight = Brush.radialGradient(
        colors = listOf(Color.White.copy(alpha = 0.07f), Color.White.copy(0f)),
        center = androidx.compose.ui.geometry.Offset(cache.size.width / 2f, 0f),
        radius = cache.size.width * 0.6f,
    )
    val lineW = cache.run { 1.dp.toPx() }
    // The top line is moved down by half its stroke width so the full 1 dp line lies inside the
    // bounds; it is inset 18 dp from each side.
    val topLineStart = androidx.compose.ui.geometry.Offset(cache.run { 18.dp.toPx() }, lineW / 2f)
    val topLineEnd = androidx.compose.ui.geometry.Offset(cache.size.width - cache.run { 18.dp.toPx() }, lineW / 2f)
    val bottomLineStart = androidx.compose.ui.geometry.Offset(cache.run { 10.dp.toPx() }, cache.size.height - cache.run { 4.dp.toPx() })
    val bottomLineEnd = androidx.compose.ui.geometry.Offset(cache.size.width - cache.run { 10.dp.toPx() }, cache.size.height - cache.run { 4.dp.toPx() })
    val borderSolid = Brush.horizontalGradient(
        listOf(Color.White.copy(0f), Color.White.copy(0.22f), Color.White.copy(0f)),
    )
    val borderLine = Color.White.copy(0.05f)

    // Only the lambda below runs on every frame; it reuses the path, brushes and offsets built
    // above without allocating new ones.
    return cache.onDrawBehind {
        drawPath(path, body)
        drawPath(path, highlight)
        drawLine(borderSolid, topLineStart, topLineEnd, strokeWidth = lineW)
        drawLine(borderLine, bottomLineStart, bottomLineEnd, strokeWidth = lineW)
    }
}

/** Скруглённый прямоугольник из квадратичных кривых: радиус r сверху и rB снизу. */
private fun Path.addRoundRectCompat(w: Float, h: Float, r: Float, rB: Float) {
    // Each corner is a quadratic curve whose control point is the rectangle corner itself. For the
    // sides not to cross, w must be at least 2·max(r, rB) and h at least r + rB.
    moveTo(r, 0f); lineTo(w - r, 0f); quadraticTo(w, 0f, w, r)
    lineTo(w, h - rB); quadraticTo(w, h, w - rB, h)
    lineTo(rB, h); quadraticTo(0f, h, 0f, h - rB)
    lineTo(0f, r); quadraticTo(0f, 0f, r, 0f)
    close()
}

/** LED: до 300 мс тусклый, в интервале 380..1680 мс мигает по sin(t/70), затем горит ровно. */
private fun led(drawScope: DrawScope, t: Float) {
    // ret is the fraction of the feed window that has passed, from Kassa.FEED_START_MS over
    // Kassa.FEED_MS. The LED blinks only while it lies strictly between 0 and 1.
    val ret = (t - Kassa.FEED_START_MS) / Kassa.FEED_MS
    val alpha = when {
        // This branch is checked first, so before 300 ms the LED stays at 0.25 even if the feed
        // window has already begun.
        t < 300f -> 0.25f
        // sin(t/70) repeats about every 440 ms. It is mapped to 0..1 and then to an alpha from
        // 0.35 to 1, so sin = 0 gives 0.35 + 0.5·0.65 = 0.675.
        ret > 0f && ret < 1f -> (sin(t / 70f) * 0.5f + 0.5f).let { 0.35f + it * 0.65f }
        else -> 1f
    }
    // The halo's radius equals minDimension, twice the dot's own radius, so on the 8 dp canvas it
    // reaches 4 dp beyond the edges.
    drawScope.drawCircle(
        brand.copy(alpha = alpha * 0.45f),
        radius = drawScope.size.minDimension,
    )
    drawScope.drawCircle(brand, radius = drawScope.size.minDimension / 2f, alpha = alpha)
}

/** Щель принтера: тень от верхнего края, мягкая подсветка и яркая полоса прорези. */
private fun slotHead(drawScope: DrawScope) {
    // The slot is inset 16 dp from each side and starts 5 dp down, under the top shadow, which
    // fades to transparent by that same 5 dp.
    val topPad = drawScope.run { 16.dp.toPx() }
    val topLip = drawScope.run { 5.dp.toPx() }
    // The glow rectangle is the slot grown by 4 dp on the left and right and by 3 dp above and
    // below, so it reads as a soft halo 3 dp wide around the 2 dp slot.
    val slotH = drawScope.run { 2.dp.toPx() }

    // тень от верхнего края
    drawScope.drawRect(
        brush = Brush.verticalGradient(
            listOf(Color.Black.copy(alpha = 0.95f), Color.Black.copy(alpha = 0f)),
            endY = topLip,
        ),
    )
    // мягкая подсветка вокруг прорези
    drawScope.drawRoundRect(
        brand.copy(alpha = 0.18f),
        topLeft = androidx.compose.ui.geometry.Offset(topPad - drawScope.run { 4.dp.toPx() }, topLip - drawScope.run { 3.dp.toPx() }),
        size = Size(drawScope.size.width - topPad * 2 + drawScope.run { 8.dp.toPx() }, slotH + drawScope.run { 6.dp.toPx() }),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(drawScope.run { 4.dp.toPx() }),
    )
    // сама прорезь
    drawScope.drawRoundRect(
        brand.copy(alpha = 0.55f),
        topLeft = androidx.compose.ui.geometry.Offset(topPad, topLip),
        size = Size(drawScope.size.width - topPad * 2, slotH),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(drawScope.run { 1.dp.toPx() }),
    )
}

// ── LCD-панель: маленькая иконка + 1-строчный текст со сменой ─────────────────

@Composable
private fun Lcd(
    data: SuccessModalData,
    title: String,
    subtitle: String,
    scene: KassaScene,
    modifier: Modifier,
) {
    // One style is shared by the title and the subtitle, so the two lines match while they swap
    // places.
    val labelStyle = kassaText(
        12.5f,
        18f,
        FontWeight.Bold,
        true,
        1.2f,
        brand.copy(alpha = 0.5f),
    )

    // The decorations are drawn behind the content and before the padding, so the shadow and the
    // border cover the whole 34 dp panel, not only the padded area.
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(LcdFace)
            .drawWithCache {
                // верхняя тень внутри LCD
                val insetShade = Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.7f), Color.Black.copy(alpha = 0f)),
                    endY = 6.dp.toPx(),
                )
                // тонкий brand-бордер
                val border = androidx.compose.ui.geometry.CornerRadius(9.dp.toPx())
                // The 1 dp stroke is centred on the bounds edge, so the clip above cuts off its
                // outer half.
                val strokeInner = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx())
                onDrawBehind {
                    drawRect(insetShade)
                    drawRoundRect(
                        brand.copy(alpha = 0.14f),
                        cornerRadius = border,
                        style = strokeInner,
                    )
                }
            }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val density = LocalDensity.current.density
        // The icon is drawn in 24-unit coordinates on an 18 dp canvas, so s converts units to
        // pixels; at density 2, s = 1.5 and 24 units become 36 px, which is 18 dp. Keying remember
        // on density rebuilds the stroke objects only when density changes.
        val ink = remember(density) { LcdInk(18f * density / 24f) }

        // The icon is redrawn from the scene clock on each draw, while data chooses which result
        // icon is drawn.
        Canvas(
            modifier = Modifier
                .size(18.dp)
                .testTag("success_lcd_icon")
                .graphicsLayer(),
        ) { lcdIcon(this, data, scene.clock().toFloat(), ink) }

        // область текста: заголовок сменяется итоговой строкой
        Box(
            modifier = Modifier
                .weight(1f)
                .height(18.dp)
                .clipToBounds(),
        ) {
            // заголовок уходит вверх с 1560 мс
            Text(
                text = title,
                modifier = Modifier
                    .clearAndSetSemantics { }
                    .graphicsLayer {
                        // Semantics are cleared above, so accessibility reads only the subtitle
                        // while both texts are on screen.
                        val t = scene.clock().toFloat()
                        val ex = span(t, 1560f, 300f)
                        // Over 300 ms from 1560 ms, the title moves up by the full 18 dp height of
                        // the box and fades out; clipToBounds hides it as it leaves.
                        translationY = -18f * inOutCubic(ex) * density
                        alpha = 1f - inOutCubic(ex)
                    },
                color = brand,
                softWrap = false,
                maxLines = 1,
                style = labelStyle,
            )
            // итоговая строка въезжает снизу
            Text(
                text = subtitle,
                modifier = Modifier.graphicsLayer {
                    val t = scene.clock().toFloat()
                    // The subtitle starts 60 ms after the title and runs 340 ms. It rises from 18
                    // dp below into place, so for a moment the two lines overlap, with the title
                    // fading out and the subtitle fading in.
                    val et = span(t, 1560f + 60f, 340f)
                    translationY = (1f - outCubic(et)) * 18f * density
                    alpha = outCubic(et)
                },
                color = brand,
                softWrap = false,
                maxLines = 1,
                style = labelStyle,
            )
        }
    }
}

/**
 * Иконка LCD в координатах 24×24, масштабированных через [LcdInk.s]:
 * до 1560 мс — три пульсирующие точки, с 1640 мс проявляется иконка по типу [data].
 */
private fun lcdIcon(
    drawScope: DrawScope,
    data: SuccessModalData,
    t: Float,
    ink: LcdInk,
) {
    val s = ink.s

    // три пульсирующие точки
    if (t < 1560f) {
        // The dots sit at x = 5, 12 and 19 units with radius 2, which keeps them inside the
        // 24-unit grid.
        for (i in 0 until 3) {
            val barT = i.toFloat()
            // Each dot lags the one before it by 0.9 rad, so the pulse moves left to right; t/110
            // repeats about every 691 ms.
            val phase = t / 110f - 0.9f * barT
            // max(0, …) holds each dot at the 0.25 floor for half of every cycle, and in the other
            // half it rises to 1.
            val a = kotlin.math.max(0f, sin(phase)) * 0.75f + 0.25f
            drawScope.drawCircle(
                color = brand,
                radius = 2f * s,
                center = Offset(
                    x = (5f + 7f * barT) * s,
                    y = 12f * s,
                ),
                alpha = a,
            )
        }
    }

    // иконка результата проявляется с 1640 мс
    val sc = outCubic(span(t, 1560f + 80f, 300f))
    // Between 1560 and 1640 ms neither the dots nor the icon are drawn, which leaves a short blank
    // gap on the LCD.
    if (sc <= 0f) return

    // Every shape uses sc as its alpha, so the icon fades in rather than growing in size.
    when (data) {
        is SuccessModalData.Payment -> {
            // кольцо
            drawScope.drawCircle(
                color = brand,
                radius = 10f * s,
                center = Offset(12f * s, 12f * s),
                alpha = sc,
                style = ink.ring,
            )
            // галочка
            drawScope.drawPath(
                ink.tick,
                color = brand,
                alpha = sc,
                style = ink.tickLine,
            )
        }
        is SuccessModalData.SeatsAdded -> {
            // device (прямоугольник телефона)
            drawScope.drawRoundRect(
                color = brand,
                topLeft = Offset(6.5f * s, 2.5f * s),
                size = Size(11f * s, 19f * s),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.6f * s),
                style = ink.ring,
                alpha = sc,
            )
            // плюс по центру
            drawScope.drawLine(
                brand,
                Offset(12f * s, 8.2f * s),
                Offset(12f * s, 15.8f * s),
                strokeWidth = 2.4f * s,
                cap = StrokeCap.Round,
                alpha = sc,
            )
            // Both bars of the plus span 8.2..15.8 units and cross at 12,12, the centre of the
            // device outline, which spans 6.5..17.5 by 2.5..21.5.
            drawScope.drawLine(
                brand,
                Offset(8.2f * s, 12f * s),
                Offset(15.8f * s, 12f * s),
                strokeWidth = 2.4f * s,
                cap = StrokeCap.Round,
                alpha = sc,
            )
        }
        is SuccessModalData.PromoCode -> {
            // нижняя часть коробки
            drawScope.drawRoundRect(
                color = brand,
                topLeft = Offset(4.6f * s, 11.2f * s),
                size = Size(14.8f * s, 9.8f * s),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.6f * s),
                style = ink.ring,
                alpha = sc,
            )
            // The ribbon runs from the box top at 11.2 down to 21, which is the box bottom (11.2 +
            // 9.8). The lid below spans 7.6..11.4, so it overlaps the box top by 0.2 units.
            drawScope.drawLine(
                brand,
                Offset(12f * s, 11.2f * s),
                Offset(12f * s, 21f * s),
                strokeWidth = 1.8f * s,
                alpha = sc,
            )
            // крышка
            drawScope.drawRoundRect(
                color = brand,
                topLeft = Offset(3.6f * s, 7.6f * s),
                size = Size(16.8f * s, 3.8f * s),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.2f * s),
                style = ink.ring,
                alpha = sc,
            )
        }
    }
}
