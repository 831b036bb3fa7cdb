/*
 * Describes one saved payment method decoded from JSON, mapping snake_case keys to fields; any
 * absent key falls back to its default.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent flags mean active and not primary.
 */
@Serializable
data class PaymentMethod(
    val id: Int = 0,
    @SerialName("method_type") val methodType: String = "",
    val last4: String? = null,
    val title: String? = null,
    @SerialName("is_active") @Serializable(with = FlexBooleanSerializer::class) val isActive: Boolean = true,
    @SerialName("is_primary") @Serializable(with = FlexBooleanSerializer::class) val isPrimary: Boolean = false,
    @SerialName("issuer_name") val issuerName: String? = null,
    @SerialName("card_type") val cardType: String? = null,
)
