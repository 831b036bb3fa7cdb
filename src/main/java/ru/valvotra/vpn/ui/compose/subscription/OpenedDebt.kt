package ru.valvotra.vpn.ui.compose.subscription

/**
 * A debt bill the user has opened, identified by [paymentId] and [showId].
 */
internal data class OpenedDebt(val paymentId: String, val showId: Int)
