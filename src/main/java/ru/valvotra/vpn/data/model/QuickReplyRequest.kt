/*
 * Serializable request body naming the chosen question by id, with an optional client message UUID
 * that defaults to null; both use snake_case JSON keys.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickReplyRequest(
    @SerialName("question_id") val questionId: String,
    @SerialName("client_msg_uuid") val clientMsgUuid: String? = null
)
