/*
 * Renders the body of a sheet that buys extra seats without moving the subscription end date. It
 * shows a stepper, a three-line receipt, any error notes and a pay bar. The caller holds the
 * absolute target; the stepper works in seats added above seatsNow. A price exists only for a
 * Loaded quote. Paying stays disabled until an amount is known and the payment is neither locked
 * nor already opened.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.valvotra.vpn.ui.compose.components.DeviceStepper
import ru.valvotra.vpn.ui.compose.viewmodel.QuoteState

private val Zinc400 = Color(0xFFA1A1AA)

// The seat-only sheet body - seats, and nothing but seats. There is no
// duration tile here.
@Composable
fun SlotTopUpContent(
    seatsNow: Int,
    max: Int = 10,
    seatsUsed: Int,
    target: Int,
    min: Int,
    quote: QuoteState,
    currentEndDate: String?,
    locked: Boolean,
    paymentOpened: Boolean,
    payError: String?,
    onTargetChange: (Int) -> Unit,
    onPay: () -> Unit,
) {
    val amount = (quote as? QuoteState.Loaded)?.quote?.amountRub
    val canPay = amount != null && !locked && !paymentOpened
    // The stepper counts added seats, not totals: floor is the least addition that reaches min.
    // The upper bound never drops below floor, so the range is never empty. With seatsNow 3, min
    // 5, max 10 and target 6 this gives floor 2, delta 3 and range 2..7.
    val floor = (min - seatsNow).coerceAtLeast(0)
    val delta = (target - seatsNow).coerceAtLeast(0)
    val range = floor..((max - seatsNow).coerceAtLeast(floor))

    DeviceStepper(
        count = delta,
        onCountChange = { onTargetChange(seatsNow + it) },
        min = range.first,
        max = range.last,
        label = "Ещё мест",
        startPadding = RECEIPT_TEXT_INSET,
    )

    Spacer(Modifier.height(22.dp))

    Receipt(slotReceiptLines(seatsNow, seatsUsed, target, quote, currentEndDate, true))

    val error = rememberLastQuoteError(quote)
    // animateContentSize lets this column grow and shrink as either error note appears or goes
    // away.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(
                animationSpec = tween(220, easing = sheetEaseOutExpo)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            SheetErrorNote("Не удалось узнать цену доплаты", error)
        }
        if (payError != null) {
            Spacer(Modifier.height(12.dp))
            SheetErrorNote("Не удалось перейти к оплате", payError)
        }
    }
    Spacer(Modifier.height(12.dp))
    PayBar(
        label = "К ОПЛАТЕ",
        amountRub = amount,
        enabled = canPay,
        actionLabel = if (paymentOpened) "ОПЛАТА ОТКРЫТА" else "ОПЛАТИТЬ",
        paying = locked,
        trusted = true,
        onPay = onPay,
    ) {}
}

// Holds the last failed quote's message across recompositions: a reload keeps
// it, a loaded quote clears it.
private class LastQuoteError {
    var message: String? = null
}

/**
 * Writes to a remembered plain holder during composition rather than to Compose state, so the
 * write itself triggers no recomposition and is read in the same pass. Loading leaves the old
 * message in place, so a retried quote keeps showing the last error until one loads.
 */
@Composable
private fun rememberLastQuoteError(quote: QuoteState): String? {
    val box = remember { LastQuoteError() }
    when (quote) {
        is QuoteState.Failed -> box.message = quote.message
        is QuoteState.Loaded -> box.message = null
        QuoteState.Loading -> Unit
    }
    return box.message
}

/**
 * Rows are the resulting seat total, the charge now and the unchanged end date. When more seats
 * are used than paid, for example 4 used and 3 paid, the hint shows both numbers. A missing amount
 * or end date shows as an empty value, and tick reaches only the first two rows.
 */
fun slotReceiptLines(
    seatsNow: Int,
    seatsUsed: Int,
    target: Int,
    quote: QuoteState,
    currentEndDate: String?,
    tick: Boolean,
): List<ReceiptLine> {
    val amount = (quote as? QuoteState.Loaded)?.quote?.amountRub
    return listOf(
        ReceiptLine(
            "Станет мест",
            if (seatsUsed > seatsNow) "занято $seatsUsed, оплачено $seatsNow" else "сейчас $seatsNow",
            target.toString(),
            ReceiptTone.UP,
            tick,
        ),
        ReceiptLine(
            "Спишется сейчас",
            chargeHint(quote),
            amount?.let { "$it ₽" } ?: "",
            tick = tick,
        ),
        ReceiptLine(
            "Подписка до",
            "срок не меняется",
            currentEndDate ?: "",
            ReceiptTone.SAME,
        ),
    )
}

private fun chargeHint(quote: QuoteState): String? =
    when (quote) {
        is QuoteState.Loading -> "считаем цену…"
        is QuoteState.Failed -> "цены нет"
        is QuoteState.Loaded -> {
            val q = quote.quote
            // A positive billedDays wins over daysLeft. A billed span shorter than daysLeft, such
            // as 10 of 30, reads as a plain "за 10" count. Otherwise the days are worded as the
            // remaining ones, taking the singular adjective when dayWord returns "день". Zero or
            // negative days give no hint.
            val days = if (q.billedDays > 0) q.billedDays else q.daysLeft
            val word = dayWord(days)
            if (days <= 0) {
                null
            } else if (q.billedDays in 1 until q.daysLeft) {
                "за $days $word"
            } else if (word == "день") {
                "за оставшийся $days $word"
            } else {
                "за оставшиеся $days $word"
            }
        }
    }
