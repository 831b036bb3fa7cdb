package ru.valvotra.vpn.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The delivery state of an [OutboxEntry].
 */
@Serializable
enum class OutboxState {
    /**
     * Stored by these names, so Kotlin constants can be renamed freely.
     */
    @SerialName("queued") QUEUED,
    @SerialName("sending") SENDING,
    @SerialName("failed") FAILED,
}
