/*
 * Serializable reply to a code activation. Every field has a default, so absent JSON keys decode
 * as false or null.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateCodeResponse(
    val ok: Boolean = false,
    val subscription: SubscriptionInfo? = null,
    val error: String? = null,
    val message: String? = null,
    val promo: PromoInfo? = null
)
