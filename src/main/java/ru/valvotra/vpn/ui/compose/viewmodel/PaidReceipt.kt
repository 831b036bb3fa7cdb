package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentMethod

/**
 * Итог платежа для показа: тариф, устройства, сумма и срок.
 *
 * [paidWith] — карта, которой оплачено; null — неизвестна.
 */
data class PaidReceipt(
    val planLabel: String,
    val devices: Int,
    val amount: Int,
    val days: Int,
    val serverExpiresAt: String? = null,
    val paidWith: PaymentMethod? = null,
)
