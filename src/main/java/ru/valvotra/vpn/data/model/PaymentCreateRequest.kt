/*
 * Request body for creating a payment; two of its fields are written under snake_case keys when
 * serialized.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only plan and devices are required; the other fields have defaults.
 */
@Serializable
data class PaymentCreateRequest(
    val plan: String,
    val devices: Int,
    @SerialName("payment_method_type")
    val paymentMethodType: String = "sbp",
    val kind: String? = null,
    @SerialName("devices_max_seen")
    val devicesMaxSeen: Int? = null,
)
