package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentMethod

// Текст баннера защиты от двойного списания: прошлая оплата ещё не подтверждена,
// повторно платить нельзя.
const val SLOT_BAN_NOTICE =
    "Прошлая оплата ещё не подтверждена. Сохранённые способы вернутся после " +
        "ответа банка — не платите повторно."

/**
 * Способы быстрой оплаты слота: каталог минус отказавшие в этой сессии.
 * Пусто, если быстрая оплата не предложена, запрещена или выключена.
 */
fun slotQuickMethods(quote: QuoteState, quick: SlotQuick, methods: List<PaymentMethod>): List<PaymentMethod> {
    if (!quickOffered(quote) || quick.banned || quick.off) return emptyList()
    // If every method was refused, the result is empty even though quick pay is offered.
    return methods.filter { it.id !in quick.refused }
}

/**
 * Shown only when the ban is what hides the quick methods; switched-off or unoffered quick pay
 * gives null.
 */
fun slotBanNotice(quote: QuoteState, quick: SlotQuick): String? =
    if (quick.banned && !quick.off && quickOffered(quote)) SLOT_BAN_NOTICE else null

// Первое непустое (после trim) из серверного сообщения об ошибке и общего сообщения.
fun serverWords(errorMessage: String?, message: String?): String? =
    listOf(errorMessage, message).firstNotNullOfOrNull {
        it?.trim()?.takeIf { s -> s.isNotEmpty() }
    }

/**
 * A non-Loaded state, a null quote or a null quickPay all count as not offered.
 */
private fun quickOffered(quote: QuoteState): Boolean =
    quote is QuoteState.Loaded && quote.quote?.quickPay == true
