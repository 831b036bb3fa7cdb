/*
 * Holds a decoded payment-status payload, where paid and refunded are read through
 * FlexBooleanSerializer and the snake_case keys error_message and paid_with map onto camelCase
 * properties.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults: an empty status, false flags, and null objects
 * and messages.
 */
@Serializable
data class PaymentStatusResponse(
    val status: String = "",
    @Serializable(with = FlexBooleanSerializer::class)
    val paid: Boolean = false,
    val subscription: PaidSubscription? = null,
    @Serializable(with = FlexBooleanSerializer::class)
    val refunded: Boolean = false,
    @SerialName("error_message") val errorMessage: String? = null,
    val message: String? = null,
    @SerialName("paid_with") val paidWith: PaymentMethodInfo? = null,
)
