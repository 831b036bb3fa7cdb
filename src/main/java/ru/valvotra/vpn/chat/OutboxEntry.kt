package ru.valvotra.vpn.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat-client outbox entry. Multi-word field names are serialized in snake_case via @SerialName.
 */
@Serializable
data class OutboxEntry(
    @SerialName("client_msg_uuid") val clientMsgUuid: String,
    val kind: OutboxKind,
    val payload: String,
    /** Text shown for the entry; defaults to the payload. */
    val shown: String = payload,
    @SerialName("media_path") val mediaPath: String? = null,
    @SerialName("media_mime") val mediaMime: String? = null,
    val state: OutboxState = OutboxState.QUEUED,
    val attempts: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("not_before") val notBefore: Long = 0,
    val reason: String? = null,
) {
    /**
     * True for every state except FAILED, QUEUED included. It has no backing field, so it is
     * recomputed on each read and never serialized.
     */
    val waiting get() = state != OutboxState.FAILED
}
