/*
 * Describes one payment entry decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto these properties.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when the JSON omits a key.
 */
@Serializable
data class PaymentRecord(
    val id: Int = 0,
    val plan: String? = null,
    @SerialName("amount_rub") val amountRub: Double = 0.0,
    val status: String = "",
    @SerialName("is_auto") @Serializable(with = FlexBooleanSerializer::class) val isAuto: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("paid_with") val paidWith: PaymentMethodInfo? = null,
)
