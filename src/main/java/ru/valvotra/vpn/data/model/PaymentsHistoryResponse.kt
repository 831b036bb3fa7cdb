/*
 * Wraps a decoded payment list, and a missing payments key gives an empty list.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentsHistoryResponse(
    val payments: List<PaymentRecord> = emptyList(),
)
