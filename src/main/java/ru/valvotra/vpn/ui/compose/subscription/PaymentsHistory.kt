/*
 * Renders the payments section of the subscription sheet with Jetpack Compose: a caption, then one
 * of five views chosen from the HistoryState and the open flag held by ui. PaymentsHistory maps
 * the loaded records to rows once per records and zone change. It picks the view and holds the
 * loading placeholder until the sheet has arrived, then animates between views with
 * AnimatedContent. Each row goes through PayRowView, which colours its texts by PayState and hands
 * the glyph to StateIcon and the method line to PaidWithRow. StateIcon and chevron draw on a
 * 24-unit grid scaled to their canvas. The caption coordinates written into ui and the paysScroll
 * value are shared with ui.scrollToPays.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import kotlinx.coroutines.delay
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.ui.compose.viewmodel.HistoryState

/**
 * Pending text reuses the shared amber, so the state word matches the PayAmber plate and edge that
 * StateIcon draws for pending rows.
 */
private val PendingInk = PayAmber
/**
 * Each note ink is a lighter partner of its state ink and is used only for the optional note line
 * in PayRowView.
 */
private val PendingNoteInk = Color(0xFFFFD27A)
private val FailedInk = Color(0xFFFF8A8A)
private val FailedNoteInk = Color(0xFFFFA8A8)
private val RefundInk = Color(0xFF8CC2FF)
private val RefundNoteInk = Color(0xFFB7D7FF)
/**
 * Fixes the height of the skeleton text column, so each placeholder row is 36 dp plus 2 × 10 dp of
 * vertical padding, 56 dp in all.
 */
private val ROW_BODY = 36.dp

/**
 * The payments section: a caption, then the loading placeholder, the failure
 * note, the empty state, a three-row preview or the full list by month.
 */
@Composable
fun PaymentsHistory(ui: PaymentsUi, history: HistoryState, zone: ZoneId, onRetry: () -> Unit) {
    // The rows are rebuilt only when the records list or the zone changes. For any state other
    // than Loaded, the result is null, so `all` below is empty.
    val rows = remember((history as? HistoryState.Loaded)?.records, zone) {
        (history as? HistoryState.Loaded)?.records?.map { payRowOf(it, zone) }
    }
    // The count is null when there are no rows or nothing is loaded, so the caption then shows no
    // count.
    val count = rows?.takeIf { it.isNotEmpty() }?.let { historyCountText(it.size) }
    SectionCaption(
        "ПЛАТЕЖИ",
        count,
        refreshTag = if (history is HistoryState.Loading || (history as? HistoryState.Loaded)?.refreshing == true) {
            "payments_refresh_history"
        } else {
            // The refresh tag is set only while loading or refreshing.
            null
        },
        // Anchor for scrolling the history into view.
        modifier = Modifier.onGloballyPositioned { ui.paysCaption = it },
    )
    // Scroll to the history when asked, after a short delay.
    val gap = with(LocalDensity.current) { PAYS_GAP.toPx() }
    // The effect restarts whenever paysScroll changes, and 0 means no request. If the value
    // changes again within the 300 ms, the running effect is cancelled, so only the latest request
    // scrolls.
    LaunchedEffect(ui.paysScroll) {
        if (ui.paysScroll == 0) return@LaunchedEffect
        delay(300L)
        // The gap is PAYS_GAP converted to pixels at the current density.
        ui.scrollToPays(gap)
    }
    val all = rows.orEmpty()
    // Loading and Failed win over any data. For Loaded, an empty list gives EMPTY, and otherwise
    // historyOpen picks between ALL and PREVIEW. For example, five records with historyOpen false
    // give PREVIEW.
    val desired = when {
        (history is HistoryState.Loading) -> HistoryView.LOADING
        (history is HistoryState.Failed) -> HistoryView.FAILED
        all.isEmpty() -> HistoryView.EMPTY
        ui.historyOpen -> HistoryView.ALL
        else -> HistoryView.PREVIEW
    }
    // Once the loading placeholder is shown, keep it until the sheet has
    // arrived.
    val sheetArrived = LocalSheetArrived.current
    // HeldView is remembered, so the view shown last survives recompositions. It is overwritten on
    // every composition by the `also` below.
    val held = remember { HeldView() }
    // If LOADING was held, new data is hidden while the sheet has not arrived. For example, held
    // LOADING with desired PREVIEW and sheetArrived false stays LOADING, and the next composition
    // with sheetArrived true shows PREVIEW. Any other held view passes desired through unchanged.
    val view = if (held.value == HistoryView.LOADING && desired != HistoryView.LOADING && !sheetArrived) {
        HistoryView.LOADING
    } else {
        desired
    }.also { held.value = it }
    // The target bundles the rows and the failure message, which is an empty string unless the
    // state is Failed. The outgoing content keeps drawing the snapshot it was given while it
    // animates out.
    AnimatedContent(
        targetState = HistoryShown(view, all, (history as? HistoryState.Failed)?.message.orEmpty()),
        transitionSpec = { sectionSwap() },
        label = "payments_history",
        // Animate only when the view changes, not on every new list of rows.
        contentKey = { it.view },
    ) { shown ->
        val visible = shown.rows
        Column(modifier = Modifier.fillMaxWidth()) {
            when (shown.view) {
                HistoryView.LOADING -> HistoryPlaceholder()
                HistoryView.FAILED -> FailedNote("Не удалось загрузить платежи", shown.failure, onRetry)
                HistoryView.EMPTY -> {
                    Spacer(Modifier.height(8.dp))
                    EmptyPayments()
                }
                // Only the first three rows are shown. With five rows, the button reads "Все
                // платежи · 5"; with three or fewer, no button appears.
                HistoryView.PREVIEW -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().testTag("payments_history"),
                    ) {
                        // The divider is drawn above every row except the first.
                        visible.take(3).forEachIndexed { i, row -> PayRowView(row, hasLine = i > 0) }
                    }
                    // Offer the full list only when the preview hides rows.
                    if (visible.size > 3) MoreButton("Все платежи · ${visible.size}", open = false) { ui.showHistory(true) }
                }
                // Collapsing sets historyOpen false through showHistory, and the next composition
                // then chooses PREVIEW.
                HistoryView.ALL -> {
                    Column(modifier = Modifier.fillMaxWidth().testTag("payments_history")) {
                        // The rows are grouped by payMonths, and each group gets a MonthHeader.
                        // The divider index restarts at each month, so the first row under a
                        // header has no line.
                        payMonths(visible).forEach { month ->
                            MonthHeader(month)
                            month.rows.forEachIndexed { i, row -> PayRowView(row, hasLine = i > 0) }
                        }
                    }
                    // The footer text appears only when historyEndText returns a value.
                    historyEndText(visible)?.let {
                        Text(
                            text = it,
                            color = PayZinc400,
                            style = sheetText(11, 15, FontWeight.Normal),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                    MoreButton("Свернуть", open = true) { ui.showHistory(false) }
                }
            }
        }
    }
}

/**
 * A placeholder shaped like the rows that come: three skeleton rows and the
 * place of the button below them.
 */
@Composable
private fun HistoryPlaceholder() {
    // The placeholder mirrors the geometry of PayRowView: the same 10 dp vertical padding, 12 dp
    // spacing and 32 dp plate with 10 dp corners, so the swap to real rows does not jump.
    Column(modifier = Modifier.fillMaxWidth()) {
        repeat(3) { i ->
            Row(
                modifier = Modifier.fillMaxWidth().drawBehind {
                    // A hairline sits half a pixel below the top edge and is skipped for the first
                    // row, the same as the divider in PayRowView.
                    if (i > 0) drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, 0.5f), Offset(size.width, 0.5f), strokeWidth = 1.dp.toPx())
                }.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.03f)))
                Column(Modifier.weight(1f).height(ROW_BODY)) {
                    // The two bars fill 55 % and 30 % of the column width, standing for the title
                    // line and the date line.
                    Box(Modifier.padding(top = 4.dp).fillMaxWidth(0.55f).height(9.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.05f)))
                    Box(Modifier.padding(top = 10.dp).fillMaxWidth(0.3f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.035f)))
                }
            }
        }
    }
    // Stands in for the more button.
    Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp)))
}

/** The month caption with the amount paid in that month. */
@Composable
private fun MonthHeader(month: PayMonth) {
    // SpaceBetween puts the month title at the start and the month total at the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(month.title, color = PayZinc400, maxLines = 1, style = sheetText(9, 12, FontWeight.Bold, letterSpacing = 1.sp))
        Text(
            text = "${month.paidRub} ₽",
            color = PayZinc400,
            maxLines = 1,
            style = sheetText(10, 12, FontWeight.SemiBold, true),
        )
    }
}

/**
 * One payment: its state icon, title and amount, then the date and state
 * word, the method it was paid with and an optional note.
 */
@Composable
private fun PayRowView(row: PayRow, hasLine: Boolean) {
    // There are three palettes per state: ink for the state word, note for the note line and
    // amount for the sum. Only paid and pending sums are white; failed, refunded and other sums
    // are dimmed to grey.
    val ink = when (row.state) {
        PayState.PAID -> PayZinc400
        PayState.PENDING -> PendingInk
        PayState.FAILED -> FailedInk
        PayState.REFUND -> RefundInk
        PayState.OTHER -> PayZinc400
    }
    // Paid and other rows have no tinted note, so their notes use the grey text colour.
    val note = when (row.state) {
        PayState.PENDING -> PendingNoteInk
        PayState.FAILED -> FailedNoteInk
        PayState.REFUND -> RefundNoteInk
        else -> PayZinc400
    }
    val amount = when (row.state) {
        PayState.PAID -> Color.White
        PayState.PENDING -> Color.White
        PayState.FAILED -> PayZinc400
        PayState.REFUND -> PayZinc400
        PayState.OTHER -> PayZinc400
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .drawBehind { if (hasLine) drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, 0.5f), Offset(size.width, 0.5f), strokeWidth = 1.dp.toPx()) }
            .padding(vertical = 10.dp)
            // Collapse the title, the date and the paid-with line into one node
            // so a screen reader announces a row as one sentence, not three.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StateIcon(row.state)
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The title takes the remaining width through weight, so the amount, which never
                // wraps, always keeps its full width at the end.
                Text(row.title, color = Color.White, style = sheetText(13, 17, FontWeight.SemiBold), modifier = Modifier.weight(1f))
                Text(
                    text = "${row.amountRub} ₽",
                    color = amount,
                    softWrap = false,
                    maxLines = 1,
                    style = sheetText(14, 17, FontWeight.Bold, true),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The date is weighted, so the state word stays pinned to the right edge.
                Text(
                    text = row.whenText,
                    color = PayZinc400,
                    softWrap = false,
                    maxLines = 1,
                    style = sheetText(11, 16, FontWeight.Normal),
                    modifier = Modifier.weight(1f),
                )
                // The state word is shown only when it is non-empty.
                if (row.state.word.isNotEmpty()) {
                    Text(row.state.word, color = ink, softWrap = false, maxLines = 1, style = sheetText(10, 13, FontWeight.SemiBold))
                }
            }
            // The method line and the note appear only when their values are non-null.
            row.paidWith?.let { PaidWithRow(it) }
            row.note?.let { Text(it, color = note, style = sheetText(11, 15, FontWeight.Normal), modifier = Modifier.padding(top = 4.dp)) }
        }
    }
}

/** What a payment was paid with: the method's icon, when it has one, and its label. */
@Composable
private fun PaidWithRow(info: PaymentMethodInfo) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A thumbnail appears only when methodThumbOf returns one. A null label renders as empty
        // text.
        methodThumbOf(info)?.let { MethodThumbView(it) }
        // With fill false, the label takes only the width it needs and is ellipsized only when the
        // row is too narrow.
        Text(
            text = paymentMethodLabel(info).orEmpty(),
            color = PayZinc400,
            style = sheetText(11, 15, FontWeight.Normal),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/** The payment state as a glyph on a tinted plate. */
@Composable
private fun StateIcon(state: PayState) {
    // The glyph of a paid row uses the brand colour, while its state word in PayRowView stays
    // grey.
    val ink = when (state) {
        PayState.PAID -> PayBrand
        PayState.PENDING -> PendingInk
        PayState.FAILED -> FailedInk
        PayState.REFUND -> RefundInk
        PayState.OTHER -> PayZinc400
    }
    // The plates are faint fills at an alpha of 0.03 to 0.08. The edges below reuse the same hue
    // at an alpha of 0.1 to 0.32.
    val plate = when (state) {
        PayState.PAID -> PayBrand.copy(alpha = 0.07f)
        PayState.PENDING -> PayAmber.copy(alpha = 0.08f)
        PayState.FAILED -> PayDanger.copy(alpha = 0.08f)
        PayState.REFUND -> RefundInk.copy(alpha = 0.08f)
        PayState.OTHER -> Color.White.copy(alpha = 0.03f)
    }
    val edge = when (state) {
        PayState.PAID -> PayBrand.copy(alpha = 0.2f)
        PayState.PENDING -> PayAmber.copy(alpha = 0.3f)
        PayState.FAILED -> PayDanger.copy(alpha = 0.32f)
        PayState.REFUND -> RefundInk.copy(alpha = 0.3f)
        PayState.OTHER -> Color.White.copy(alpha = 0.1f)
    }
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(plate).border(1.dp, edge, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn on a 24-unit grid with a round stroke two units wide.
        Canvas(Modifier.size(15.dp)) {
            // k converts grid units to pixels. For example, a 15 dp canvas at density 2 is 30 px,
            // so k is 1.25 px and the stroke is 2.5 px.
            val k = size.minDimension / 24f
            val stroke = Stroke(width = 2f * k, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (state) {
                PayState.PAID -> {
                    // Check mark.
                    val path = Path().apply {
                        moveTo(5f * k, 12.5f * k)
                        lineTo(9.5f * k, 17f * k)
                        lineTo(19f * k, 7.5f * k)
                    }
                    drawPath(path, ink, style = stroke)
                }
                PayState.PENDING -> {
                    // Clock face with a hand.
                    drawCircle(ink, radius = 8.5f * k, center = Offset(12f * k, 12f * k), style = stroke)
                    val hand = Path().apply {
                        moveTo(12f * k, 7.5f * k)
                        lineTo(12f * k, 12f * k)
                        lineTo(15f * k, 14f * k)
                    }
                    drawPath(hand, ink, style = stroke)
                }
                PayState.FAILED -> {
                    // Exclamation mark.
                    val axis = 12f * k
                    drawLine(ink, Offset(axis, 6.5f * k), Offset(axis, 13.5f * k), strokeWidth = 2f * k, cap = StrokeCap.Round)
                    drawLine(ink, Offset(axis, 17.3f * k), Offset(axis, 17.5f * k), strokeWidth = 2f * k, cap = StrokeCap.Round)
                }
                PayState.REFUND -> {
                    // Return arrow.
                    val arrow = Path().apply {
                        moveTo(9.5f * k, 6.5f * k)
                        lineTo(5f * k, 11f * k)
                        lineTo(9.5f * k, 15.5f * k)
                    }
                    drawPath(arrow, ink, style = stroke)
                    val back = Path().apply {
                        moveTo(5.5f * k, 11f * k)
                        lineTo(14f * k, 11f * k)
                        // The rect has its centre at (14, 16) and a radius of 5. Starting at −90°,
                        // the top point (14, 11), it sweeps 180° clockwise through the right side
                        // to (14, 21). With forceMoveTo false, the arc joins the preceding line.
                        arcTo(Rect(9f * k, 11f * k, 19f * k, 21f * k), -90f, 180f, false)
                        lineTo(11.5f * k, 21f * k)
                    }
                    drawPath(back, ink, style = stroke)
                }
                PayState.OTHER -> {
                    // Dash.
                    drawLine(ink, Offset(7f * k, 12f * k), Offset(17f * k, 12f * k), strokeWidth = 2f * k, cap = StrokeCap.Round)
                }
            }
        }
    }
}

/** Button that expands or collapses the full history. */
@Composable
private fun MoreButton(label: String, open: Boolean, onClick: () -> Unit) {
    // Both the expand and the collapse button carry the tag payments_more.
    Box(
        modifier = Modifier.padding(top = 6.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.03f)).border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("payments_more"),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = PayZinc300, softWrap = false, maxLines = 1, style = sheetText(13, 16, FontWeight.SemiBold))
            // The chevron points up when the list is open, because the button then collapses it.
            Canvas(Modifier.size(16.dp)) { chevron(up = open, ink = PayZinc500) }
        }
    }
}

/** A chevron pointing up when [up] is set, down otherwise. */
private fun DrawScope.chevron(up: Boolean, ink: Color) {
    // It uses the same 24-unit grid and two-unit round stroke as StateIcon.
    val k = size.minDimension / 24f
    val path = Path().apply {
        if (up) { moveTo(6f * k, 15f * k); lineTo(12f * k, 9f * k); lineTo(18f * k, 15f * k) }
        else { moveTo(6f * k, 9f * k); lineTo(12f * k, 15f * k); lineTo(18f * k, 9f * k) }
    }
    drawPath(path, ink, style = Stroke(width = 2f * k, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** Shown when there are no payments yet. */
@Composable
private fun EmptyPayments() {
    // The clip comes before the background and the frame, so all three share the 16 dp corners.
    // The section tag matches the preview and full lists, so tests find the section in every
    // loaded view.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.02f))
            .drawBehind { dashedFrame(16.dp, 1.dp, Color.White.copy(alpha = 0.12f)) }
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .testTag("payments_history"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Платежей пока нет", color = PayZinc300, style = sheetText(13, 18, FontWeight.SemiBold), textAlign = TextAlign.Center)
        Text("Здесь будут продления и оплата мест для устройств", color = PayZinc400, style = sheetText(11, 15, FontWeight.Normal), textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}
