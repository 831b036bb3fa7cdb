/*
 * Serializable payload pairing a required device_id with an ym_uid that defaults to null.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("ym_uid") val ymUid: String? = null
)
