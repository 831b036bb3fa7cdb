package ru.valvotra.vpn.ui.compose.subscription

/** Показанная история: вид, строки платежей и текст ошибки [failure]. */
internal data class HistoryShown(val view: HistoryView, val rows: List<PayRow>, val failure: String)
