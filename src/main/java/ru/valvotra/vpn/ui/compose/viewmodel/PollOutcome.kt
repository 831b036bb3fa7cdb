package ru.valvotra.vpn.ui.compose.viewmodel

/** Итог опроса статуса платежа. */
internal sealed interface PollOutcome {
    /**
     * A refund is reported as Terminal, never Paid.
     */
    data object Paid : PollOutcome
    data object Pending : PollOutcome
    /** Терминальный статус платежа и слова сервера, если были. */
    data class Terminal(val status: String, val words: String? = null) : PollOutcome
}
