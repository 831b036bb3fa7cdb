/*
 * Serializable request body that pairs an activation code with the device identifier, which is
 * written under the JSON key device_id.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivateCodeRequest(
    val code: String,
    @SerialName("device_id")
    val deviceId: String
)
