package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.PaymentMethodInfo

/** A payment as the list renders it, tagged with the key of its month. */
data class PayRow(
    val id: Int,
    val title: String,
    val whenText: String,
    val amountRub: Int,
    val state: PayState,
    val note: String?,
    val monthKey: String,
    val paidWith: PaymentMethodInfo? = null
)
