package ru.valvotra.vpn.ui.compose.components

/**
 * Only Known carries display text. Pending and Unknown carry no value.
 */
sealed interface Expires {
    /** Плейсхолдер, пока дата ещё не получена. */
    data object Pending : Expires
    data class Known(val text: String) : Expires
    /** Дата неизвестна. */
    data object Unknown : Expires
}
