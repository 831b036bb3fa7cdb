/*
 * Reply to a payment creation; both snake_case fields default to null, so a reply missing either
 * key still decodes.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentCreateResponse(
    @SerialName("payment_id")
    val paymentId: String? = null,
    @SerialName("confirmation_url")
    val confirmationUrl: String? = null,
)
