/*
 * Models one support chat message for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any key; a text-only message
 * with no media keys leaves the three media fields null.
 */
@Serializable
data class SupportMessage(
    val id: Long = 0,
    @SerialName("ticket_id") val ticketId: Long = 0,
    @SerialName("sender_type") val senderType: String = "client",
    val text: String = "",
    val status: String = "delivered",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("media_type") val mediaType: String? = null,
    @SerialName("media_thumb_url") val mediaThumbUrl: String? = null,
    @SerialName("client_msg_uuid") val clientMsgUuid: String? = null
)
