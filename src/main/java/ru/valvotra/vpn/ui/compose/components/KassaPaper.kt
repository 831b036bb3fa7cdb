/*
 * Draws the success receipt as dark paper that slides down out of a slot, driven by the time read
 * from scene.clock(). The paper column is shifted up by (1 − feed) of its own height and clipped
 * by the window, so only the part already fed out shows. It is cut to a zigzag torn edge and
 * painted with a grained gradient. Its rows depend on the SuccessModalData variant: a header with
 * a fitted title and stamp, label–dot leader–value lines, a total, and an «Оплачено» block. The
 * block reads scene.paidFit.compact to choose between a big and a compact layout, and writes its
 * own height back to scene.paidFit.linePx. The window and paper positions are stored in
 * scene.anchors.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sin
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.ui.compose.subscription.MethodThumbView
import ru.valvotra.vpn.ui.compose.subscription.PaidMethodCard
import ru.valvotra.vpn.ui.compose.subscription.LaneCardHeight
import ru.valvotra.vpn.ui.compose.subscription.methodThumbOf
import ru.valvotra.vpn.ui.compose.subscription.paymentMethodLabel
import ru.valvotra.vpn.ui.compose.theme.brand

/**
 * Duration of the «Оплачено» block's vertical grow. The animation is skipped entirely when
 * scene.still is set.
 */
private const val PAID_GROW_MS = 500

// Invisible placeholder text that sizes the pending expiry block.
private const val PENDING_SHAPE = "00 сентября 0000"

/**
 * PaperTop and PaperBottom are the ends of the paper gradient in paper(). Zinc300 colours the line
 * labels, Zinc400 the unknown-expiry hint, and Ink2 the header fact line.
 */
private val PaperTop = Color(0xFF141C18)
private val PaperBottom = Color(0xFF0F1512)
private val Zinc300 = Color(0xFFD4D4D8)
private val Zinc400 = Color(0xFFA1A1AA)
private val Ink2 = Color(0xFFE8EEEA)

/**
 * Top padding of the big paid line in PaidWithLine, also used in PaidBigLine so that sum matches
 * the padding actually applied.
 */
private val PAID_LINE_TOP = 12.dp

/** Height of the big «Оплачено» line: its top gap plus the lane card. */
val PaidBigLine: Dp = PAID_LINE_TOP + LaneCardHeight

/**
 * The receipt window: a torn paper that feeds out of the slot, with the header and stamp, the item
 * lines, the total and the paid-with block (or the seats counter / coupon), plus the slot shadow
 * and glow under it.
 */
@Composable
fun KassaPaperWindow(
    data: SuccessModalData,
    expires: Expires,
    scene: KassaScene,
    narrow: Boolean,
) {
    // The raw density factor converts dp-based sizes to pixels. With density 2 the teeth are 28px
    // wide and 14px deep, and the slot shadow fades over 32px.
    val density = LocalDensity.current.density
    // Keyed on density so the shape and brushes are built once rather than on every recomposition.
    val paperEdge = remember(density) { receiptEdge(toothWPx = 14f * density, toothHPx = 7f * density) }
    val shadowFade = remember(density) { Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Black.copy(alpha = 0f)), startY = 0f, endY = density * 16f) }
    // No start or end Y is given, so the gradient spans the full height of whatever it is drawn
    // into, here the 26dp glow box.
    val tealGlow = remember { Brush.verticalGradient(listOf(brand.copy(alpha = 0.17f), brand.copy(alpha = 0f))) }

    // clipToBounds hides the paper while it is translated above the window, so it appears to come
    // out of the slot. onPlaced stores the window's coordinates in scene.anchors.win.
    Box(modifier = Modifier.fillMaxWidth().kassaPullUp(6.dp).onPlaced { scene.anchors.win = it }.clipToBounds().padding(bottom = 4.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth()
                // Feeds the paper down out of the slot, with a short bump at the impact moment.
                .graphicsLayer {
                    // t is the scene clock value. The feed progress is (t − FEED_START_MS) /
                    // FEED_MS passed through Kassa.feed.
                    val t = scene.clock().toFloat()
                    val feed = Kassa.feed((t - Kassa.FEED_START_MS) / Kassa.FEED_MS)
                    val impact = scene.impactMs
                    // A half-sine bump lasting 130ms after impactMs. It peaks at 2.4dp at
                    // impact+65ms, where sin(π/2)·2.4 = 2.4, which becomes 2.4·density px
                    // downward.
                    val thud = if (t > impact && t < impact + 130f)
                        sin(KASSA_PI * (t - impact) / 130f) * 2.4f else 0f
                    // At feed 0 the paper sits a full height above its place. At feed 1 it rests
                    // in its laid-out position.
                    translationY = -(1f - feed) * size.height + thud * density
                }
                .onPlaced { scene.anchors.paper = it }.clip(paperEdge)
                .drawWithCache { paper() }
                .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 24.dp).testTag("success_paper"),
        ) {
            Header(data = data, scene = scene, narrow = narrow)
            // Payment and SeatsAdded both end with a total and the paid block. PromoCode shows
            // only the coupon and the expiry line, with no total.
            when (data) {
                is SuccessModalData.Payment -> {
                    Lines {
                        ReceiptLine(label = "Тариф") { MonoValue(data.planLabel) }
                        ReceiptLine(label = "Устройства") { MonoValue("${data.deviceCount}") }
                        ReceiptLine(label = "Действует до") { ExpiryValue(expires = expires, compact = scene.still) }
                    }
                    TotalLine(amount = data.amount)
                    // Passes this Column's scope so the block can use
                    // ColumnScope.AnimatedVisibility, which expands vertically within the column.
                    PaidWithBlock(scope = this, card = data.paidWith, scene = scene)
                }
                is SuccessModalData.SeatsAdded -> {
                    // Seats before and after are drawn as a counter above the single
                    // subscription-expiry line.
                    KassaSeatsBox(data.seatsBefore, data.seatsAfter, scene)
                    Lines {
                        ReceiptLine(label = "Подписка до") { ExpiryValue(expires = expires, compact = scene.still) }
                    }
                    TotalLine(amount = data.amount)
                    PaidWithBlock(scope = this, card = data.paidWith, scene = scene)
                }
                is SuccessModalData.PromoCode -> {
                    KassaCoupon(data.periodDays, scene)
                    Lines { ReceiptLine(label = "Действует до") { ExpiryValue(expires = expires, compact = scene.still) } }
                }
            }
        }
        // The slot's shadow on top, and the brand glow that rises while the paper feeds and
        // fades out afterwards.
        Box(modifier = Modifier.fillMaxWidth().height(26.dp).testTag("success_slot_glow")
            .drawBehind {
                // The 16dp shadow band at the top, under the slot's lip.
                drawRect(shadowFade, size = Size(size.width, 16.dp.toPx()))
                val t = scene.clock().toFloat()
                // p is the normalized feed progress. The glow ramps to full within the first sixth
                // of the feed: p = 0.1 gives alpha 0.6. After the feed it fades by the out-cubic
                // of span(t, FEED_DONE_MS, 380f).
                val p = (t - Kassa.FEED_START_MS) / Kassa.FEED_MS
                val glow = when {
                    p <= 0f -> 0f
                    p < 1f -> min(1f, p * 6f)
                    else -> 1f - outCubic(span(t, Kassa.FEED_DONE_MS, 380f))
                }
                // Skips the draw call while the glow is fully transparent.
                if (glow > 0f) drawRect(tealGlow, alpha = glow)
            })
        // Added last so it draws over the paper and the slot glow. matchParentSize gives it the
        // whole window, not just the paper.
        if (data is SuccessModalData.SeatsAdded) KassaFlyingSeats(newSeatsOf(data), scene, Modifier.matchParentSize())
    }
}

/** The torn bottom edge: a zigzag of teeth [toothWPx] wide and [toothHPx] deep, in pixels. */
private fun receiptEdge(toothWPx: Float, toothHPx: Float): GenericShape = GenericShape { size, _ ->
    val halfE = toothWPx / 2f
    // Top edge, then down the right side to the upper line of the teeth, where the zigzag begins.
    moveTo(0f, 0f); lineTo(size.width, 0f)
    lineTo(size.width, size.height - toothHPx)
    var w = size.width; var startAtRight = true
    // Walks leftward in half-tooth steps, alternating between the tooth tip at the bottom and the
    // upper tooth line. With width 100 and tooth 14, points fall at x = 93, 86, … down to 2, then
    // 0. close() then runs back up the left side.
    while (w > 0f) {
        // Clamping lands the last point exactly on x = 0 even when the width is not a multiple of
        // half a tooth.
        w = (w - halfE).coerceAtLeast(0f)
        var y = if (startAtRight) size.height else size.height - toothHPx
        // The last point always closes on the tooth's upper line.
        if (!(w > 0f)) y = size.height - toothHPx
        lineTo(w, y)
        startAtRight = !startAtRight
    }
    close()
}

/** The paper stock: a dark vertical gradient with a faint 3dp-pitch line grain. */
private fun CacheDrawScope.paper(): DrawResult {
    // Counts every run of this cache block. drawWithCache runs it again when the size changes.
    KassaProbe.paperBuilds++
    val paperBg = Brush.verticalGradient(listOf(PaperTop, PaperBottom))
    // One 1dp line every 3dp, leaving 2dp gaps. A 300dp tall paper gets 100 lines.
    val step = 3.dp.toPx()
    val lineSize = Size(size.width, 1.dp.toPx())
    // Alpha low enough that the lines read as grain, not stripes.
    val paperColor = Color.White.copy(alpha = 0.014f)
    return onDrawBehind {
        drawRect(paperBg)
        var y = 0f
        while (y < size.height) {
            drawRect(paperColor, topLeft = Offset(0f, y), size = lineSize)
            y += step
        }
    }
}

@Composable
private fun Header(
    data: SuccessModalData,
    scene: KassaScene,
    narrow: Boolean,
) {
    // The fact line under the title depends only on the variant.
    val fact = when (data) { is SuccessModalData.Payment -> "Подписка продлена"
        is SuccessModalData.SeatsAdded -> "Места добавлены"
        is SuccessModalData.PromoCode -> "Промокод активирован" }
    // The stamp overhangs the top-right corner; the title fits into the space left of it.
    val stampSize: Dp = if (narrow) 104.dp else 116.dp
    // overhang pushes the stamp past the top-right corner, and reserve is the width kept free for
    // it beside the fact text.
    val overhang: Dp = if (narrow) 4.dp else 6.dp
    val reserve: Dp = if (narrow) 118.dp else 134.dp
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 104.dp)) {
        // Title room is the width left of the stamp, plus the overhang, minus a 4dp gap. At 320dp
        // wide and not narrow this gives 320 − 116 + 6 − 4 = 206dp, while boundW is 186dp. The
        // clamps stop very small widths from going negative.
        val openingW = (maxWidth - stampSize + overhang - 4.dp).coerceAtLeast(0.dp)
        val boundW = (maxWidth - reserve).coerceAtLeast(0.dp)
        Column(modifier = Modifier.align(Alignment.CenterStart)) {
            FitTitle("Поздравляем!", if (narrow) 21f else 24f, openingW)
            Text(text = fact, color = Ink2, maxLines = 2, style = kassaText(fontSize = if (narrow) 13f else 14f, lineHeight = if (narrow) 18f else 19f, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 4.dp).widthIn(max = boundW))
        }
        Box(modifier = Modifier.matchParentSize()) {
            // unbounded wrapContentSize lets the stamp keep its full 104 or 116dp even when the
            // header box is shorter. The offset then moves it right and up by the overhang.
            KassaStamp(data, scene, Modifier.align(Alignment.TopEnd).offset(overhang, -overhang).wrapContentSize(Alignment.TopEnd, unbounded = true).size(stampSize))
        }
    }
}

/** One-line title that steps its font size down (not below 16) until it fits 94% of [w]. */
@Composable
private fun FitTitle(text: String, base: Float, w: Dp) {
    // The target width is rounded to whole pixels so the comparison uses the same units as the
    // measured text.
    val measurer = rememberTextMeasurer(); val px = with(LocalDensity.current) { w.roundToPx() }
    // The loop only reruns when base, text or width change. It drops 1sp at a time while the
    // single-line width exceeds 94% of px. It stops at 16sp even if the title still overflows, so
    // base 24 might settle at 21.
    val sizePx = remember(base, text, px) {
        var s = base
        while (s > 16f && measurer.measure(text, titleStyle(s), softWrap = false, maxLines = 1).size.width > px * 0.94f) s -= 1f
        s
    }
    Text(text = text, color = Color.White, softWrap = false, maxLines = 1, style = titleStyle(sizePx))
}

/**
 * Line height is always the font size plus 4, for example 24sp on 28sp.
 */
private fun titleStyle(sp: Float) = kassaText(sp, sp + 4f, FontWeight.ExtraBold, letterSpacing = -0.4f)

/** The item lines block, under a dashed top hairline. */
@Composable
private fun Lines(content: @Composable () -> Unit) {
    // The outer 10dp padding comes before the hairline and the inner 4dp after it. So the dashed
    // line sits between the two gaps.
    Column(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth().dashedTop(Color.White.copy(alpha = 0.12f)).padding(top = 4.dp),
    ) { content() }
}

/** One label…dot leader…value row. */
@Composable
private fun ReceiptLine(label: String, value: @Composable () -> Unit) {
    // A fixed 30dp row whose 8dp top padding leaves 22dp for the label and value.
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp).padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = Zinc300, softWrap = false, maxLines = 1, style = kassaText(fontSize = 12f, lineHeight = 16f, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3f))
        // weight(1f) makes the leader take all space between label and value, pushing the value to
        // the right edge.
        DotLeader(Modifier.weight(1f).padding(horizontal = 6.dp))
        value()
    }
}

/** A bold monospaced value. */
@Composable
internal fun MonoValue(text: String) {
    Text(text = text, color = Color.White, softWrap = false, maxLines = 1, style = kassaText(fontSize = 13f, lineHeight = 16f, fontWeight = FontWeight.Bold, mono = true))
}

/** The expiry value: the known date, a "see profile" hint, or a pulsing placeholder while pending. */
@Composable
internal fun ExpiryValue(expires: Expires, compact: Boolean) {
    val style = kassaText(fontSize = 13f, lineHeight = 16f, fontWeight = FontWeight.Bold)
    Box(modifier = Modifier.testTag("success_expiry")) {
        when (expires) {
            is Expires.Known -> Text(text = expires.text, color = brand, softWrap = false, maxLines = 1, style = style)
            Expires.Unknown -> Text(text = "см. в профиле", color = Zinc400, softWrap = false, maxLines = 1, style = style.copy(fontWeight = FontWeight.SemiBold))
            Expires.Pending -> PendingValue(style, compact)
        }
    }
}

/**
 * Invisible placeholder text over a pulsing rounded block. Without animation the block rests at
 * a fixed phase.
 */
@Composable
private fun PendingValue(style: TextStyle, compact: Boolean) {
    // In compact mode no infinite transition is created. The phase stays at 0.25, where sin(π/2) =
    // 1 gives the pulse's brightest alpha of 0.17; animated, alpha swings between 0.06 and 0.17.
    val sweep = if (compact) null else pendingPulse()
    val modifier = Modifier.testTag("success_pending")
    // The invisible text sets the block's size to the width of a long date in the same style.
    Text(
        text = PENDING_SHAPE, color = Color.Transparent, softWrap = false, maxLines = 1, style = style,
        modifier = modifier.clearAndSetSemantics { contentDescription = "Срок уточняется" }.graphicsLayer().drawBehind {
            val t = sweep?.invoke() ?: 0.25f
            val a = (sin(KASSA_PI * 2f * t) * 0.5f + 0.5f) * 0.11f + 0.06f
            drawRoundRect(Color.White.copy(alpha = a), cornerRadius = CornerRadius(5.dp.toPx()))
        },
    )
}

/** A 0→1 phase looping every 1200ms. */
@Composable
private fun pendingPulse(): () -> Float {
    val phase = rememberInfiniteTransition(label = "success_pending").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "success_pending_phase",
    )
    // Returns a reader, not the value, so phase.value is read at draw time by the caller and not
    // during composition.
    return remember(phase) { { phase.value } }
}

/** The dotted leader between a label and its value. */
@Composable
private fun DotLeader(modifier: Modifier) {
    val density = LocalDensity.current.density
    // 1.5dp dashes with 1.5dp gaps and a 1.5dp stroke give a row of small square dots.
    val dot = remember(density) { PathEffect.dashPathEffect(floatArrayOf(1.5f * density, 1.5f * density), 0f) }
    Canvas(modifier.height(16.dp)) {
        // At 72% of the 16dp height, about 11.5dp down, the dots sit near the text baseline, not
        // at mid-height.
        drawLine(Color.White.copy(alpha = 0.22f), Offset(0f, size.height * 0.72f), Offset(size.width, size.height * 0.72f), strokeWidth = 1.5f * density, pathEffect = dot)
    }
}

@Composable
private fun TotalLine(amount: Int) {
    // The total's hairline is slightly brighter than the item lines' 0.12. The fixed 36dp height
    // includes 10dp under the hairline.
    Row(modifier = Modifier.padding(top = 8.dp).fillMaxWidth().height(36.dp).dashedTop(Color.White.copy(alpha = 0.14f)).padding(top = 10.dp).testTag("success_total"),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text = "ИТОГО", color = Color.White, softWrap = false, maxLines = 1, style = kassaText(fontSize = 13f, lineHeight = 18f, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2f))
        DotLeader(Modifier.weight(1f).padding(horizontal = 6.dp))
        // The amount is printed as a plain integer with no grouping, so 1490 shows as "1490 ₽".
        Text(text = "$amount ₽", color = brand, softWrap = false, maxLines = 1,
            style = kassaText(fontSize = 19f, lineHeight = 24f, fontWeight = FontWeight.ExtraBold, mono = true, shadow = brand.copy(alpha = 0.35f)))
    }
}

/**
 * The «Оплачено» block: grows in under the total when a payment method is known, and shows the
 * compact row instead of the big card when the scene reports it doesn't fit.
 */
@Composable
private fun PaidWithBlock(scope: ColumnScope, card: PaymentMethod?, scene: KassaScene) {
    // derivedStateOf recomposes this block only when the compact flag flips, not on every paidFit
    // change.
    val miniMode by remember(scene) { derivedStateOf { scene.paidFit.compact } }
    scope.AnimatedVisibility(
        visible = card != null,
        modifier = Modifier.onSizeChanged { scene.paidFit.linePx = it.height },
        enter = if (scene.still) EnterTransition.None else expandVertically(tween(PAID_GROW_MS, easing = FastOutSlowInEasing), expandFrom = Alignment.Top, clip = false),
        exit = ExitTransition.None,
    ) {
        val c = card
        if (c != null) {
            // The compact row is used whenever the scene reports the big line does not fit.
            if (miniMode) PaidWithRow(c) else PaidWithLine(c)
        }
    }
}

/** The big «Оплачено» line with the full method card. */
@Composable
private fun PaidWithLine(method: PaymentMethod) {
    val desc = "Оплачено: " + paymentMethodLabel(method)
    // Merged semantics make the whole row one node read as "Оплачено: <method>".
    Row(modifier = Modifier.padding(top = PAID_LINE_TOP).fillMaxWidth().testTag("success_paid_card").semantics(true) { contentDescription = desc },
        verticalAlignment = Alignment.CenterVertically) {
        Text(text = "Оплачено", color = Zinc300, softWrap = false, maxLines = 1, style = kassaText(fontSize = 12f, lineHeight = 16f, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3f))
        DotLeader(Modifier.weight(1f).padding(horizontal = 6.dp))
        PaidMethodCard(method)
    }
}

/** The compact «Оплачено» row: method thumb and label. */
@Composable
private fun PaidWithRow(method: PaymentMethod) {
    val desc = paymentMethodLabel(method)
    Row(modifier = Modifier.padding(top = 6.dp).fillMaxWidth().testTag("success_paid_card").semantics(true) { contentDescription = "Оплачено: $desc" },
        verticalAlignment = Alignment.CenterVertically) {
        Text(text = "Оплачено", color = Zinc300, softWrap = false, maxLines = 1, style = kassaText(fontSize = 12f, lineHeight = 16f, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3f))
        DotLeader(Modifier.weight(1f).padding(horizontal = 6.dp))
        // The thumb is looked up from the method type and issuer. When it is null, only the label
        // shows.
        val thumb = methodThumbOf(PaymentMethodInfo(methodType = method.methodType, issuerName = method.issuerName))
        if (thumb != null) MethodThumbView(thumb)
        // The only paid value that ellipsizes, so a long method label cannot push the row wider.
        Text(text = desc, color = Color.White, style = kassaText(fontSize = 13f, lineHeight = 16f, fontWeight = FontWeight.Bold), modifier = Modifier.padding(start = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A dashed top hairline. */
private fun Modifier.dashedTop(color: Color): Modifier = this.drawWithCache {
    // A 1dp stroke with 4dp dashes and 3dp gaps. It is built in the cache block, so the effect is
    // only recreated when the size changes.
    val s = 1.dp.toPx(); val effect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)
    val l1 = Offset(0f, s / 2f); val l2 = Offset(size.width, s / 2f)   // stroke centered half a stroke below the top edge
    onDrawBehind { drawLine(color, l1, l2, strokeWidth = s, pathEffect = effect) }
}
