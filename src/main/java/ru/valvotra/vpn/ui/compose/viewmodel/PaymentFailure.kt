package ru.valvotra.vpn.ui.compose.viewmodel

/** Ошибка платежа с текстом для показа. [lingers] по умолчанию следует [outcomeUnknown]. */
internal class PaymentFailure(
    val text: String,
    val outcomeUnknown: Boolean = false,
    val shownInSheet: Boolean = false,
    val lingers: Boolean = outcomeUnknown,
) : Exception(text)
