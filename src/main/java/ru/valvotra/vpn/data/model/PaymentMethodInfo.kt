/*
 * Describes one payment method decoded from snake_case JSON keys; every field has a default, so
 * absent keys decode rather than fail.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodInfo(
    val id: Int = 0,
    @SerialName("method_type") val methodType: String = "",
    val last4: String? = null,
    @SerialName("issuer_name") val issuerName: String? = null,
    @SerialName("card_type") val cardType: String? = null
)
