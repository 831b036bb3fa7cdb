/*
 * Holds a decoded share-code reply: code, device counts, two device lists and an optional error.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as null, zero or empty lists.
 */
@Serializable
data class ShareCodeResponse(
    @SerialName("share_code")
    val shareCode: String? = null,
    @SerialName("devices_used")
    val devicesUsed: Int = 0,
    @SerialName("devices_limit")
    val devicesLimit: Int = 0,
    @SerialName("shared_devices")
    val sharedDevices: List<SharedDeviceInfo> = emptyList(),
    @SerialName("unlinked_programs")
    val unlinkedPrograms: List<SharedDeviceInfo> = emptyList(),
    val error: String? = null
)
