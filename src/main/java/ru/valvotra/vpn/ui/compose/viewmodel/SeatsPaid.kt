package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentMethod

/**
 * Seat counts before and after a payment, with the amount in whole rubles.
 */
data class SeatsPaid(
    val before: Int,
    val after: Int,
    val amountRub: Int,
    /** Id платежа и каким способом оплачено. */
    val paymentId: String? = null,
    val paidWith: PaymentMethod? = null,
)
