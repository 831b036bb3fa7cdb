package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.PaymentMethod

/** Card used for a payment, with the payment id and time in milliseconds. */
data class PaidCardEntry(
    val paymentId: String,
    val atMs: Long,
    val card: PaymentMethod,
)
