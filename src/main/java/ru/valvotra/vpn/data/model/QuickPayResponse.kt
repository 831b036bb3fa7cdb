/*
 * Holds the decoded reply to a quick payment request: payment flags, error text, an optional
 * subscription and a payment id.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults, false for the FlexBooleanSerializer flags and null elsewhere, so
 * only activated tells an absent value from false.
 */
@Serializable
data class QuickPayResponse(
    @Serializable(with = FlexBooleanSerializer::class)
    val paid: Boolean = false,
    val activated: Boolean? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("method_deactivated") @Serializable(with = FlexBooleanSerializer::class) val methodDeactivated: Boolean = false,
    val error: String? = null,
    val subscription: PaidSubscription? = null,
    @SerialName("payment_id") val paymentId: String? = null,
    val message: String? = null,
    @Serializable(with = FlexBooleanSerializer::class)
    val refunded: Boolean = false,
)
