/*
 * Decodes a gift-revocation reply with kotlinx.serialization; every field has a default, so
 * missing keys still decode.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ok and already use FlexBooleanSerializer; device counts stay null when omitted.
 */
@Serializable
data class RevokeGiftResponse(
    @Serializable(with = FlexBooleanSerializer::class)
    val ok: Boolean = false,
    /** Уже отозвано ранее. */
    @Serializable(with = FlexBooleanSerializer::class)
    val already: Boolean = false,
    @SerialName("devices_count") val devicesCount: Int? = null,
    @SerialName("devices_limit") val devicesLimit: Int? = null,
    val message: String? = null,
)
