package ru.valvotra.vpn.ui.compose.subscription

/**
 * One money phrase for a snackbar. [lingers] makes it stay on screen longer.
 */
data class MoneyWord(val text: String, val lingers: Boolean = false)
