/*
 * Decodes the server's reply to a device unlink request; every property has a default, so absent
 * JSON keys decode as false, zero or null.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnlinkDeviceResponse(
    @Serializable(with = FlexBooleanSerializer::class) val ok: Boolean = false,
    @SerialName("devices_count") val devicesCount: Int = 0,
    @SerialName("devices_limit") val devicesLimit: Int = 0,
    val message: String? = null,
)
