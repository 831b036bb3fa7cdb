/*
 * Carries a device count, payment method id and expected amount; none of the fields has a default.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlotQuickPayRequest(
    val devices: Int,
    @SerialName("payment_method_id")
    val paymentMethodId: Int,
    @SerialName("expected_amount_rub")
    val expectedAmountRub: Int
)
