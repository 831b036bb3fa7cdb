package ru.valvotra.vpn.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an outbox entry is: plain text, a quick reply or a media attachment.
 */
@Serializable
enum class OutboxKind {
    /**
     * These names are what gets stored; renaming one breaks older files.
     */
    @SerialName("text") TEXT,
    @SerialName("quick") QUICK,
    @SerialName("media") MEDIA,
}
