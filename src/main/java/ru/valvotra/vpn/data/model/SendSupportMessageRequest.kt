/*
 * Serializable request body holding a support message's text and an optional client-side UUID.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * clientMsgUuid is serialized under the key client_msg_uuid and defaults to null.
 */
@Serializable
data class SendSupportMessageRequest(
    val text: String,
    @SerialName("client_msg_uuid") val clientMsgUuid: String? = null,
)
