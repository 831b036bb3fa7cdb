/*
 * Serializable payload with a plan, device count, payment method id and optional maximum-seen
 * device count.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps two properties to snake_case JSON keys.
 */
@Serializable
data class QuickPayRequest(
    val plan: String,
    val devices: Int,
    @SerialName("payment_method_id") val paymentMethodId: Int,
    @SerialName("devices_max_seen") val devicesMaxSeen: Int? = null,
)
