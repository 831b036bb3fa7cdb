/*
 * Serializable quick-reply result holding a status string that defaults to empty, an optional
 * echoed client message, an optional response message and an optional error; any key absent from
 * the JSON falls back to its default.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickReplyResponse(
    val status: String = "",
    @SerialName("client_message") val clientMessage: SupportMessage? = null,
    @SerialName("response_message") val responseMessage: SupportMessage? = null,
    val error: String? = null
)
