package ru.valvotra.vpn.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The on-disk image of the whole queue. `v` is the format version, 1 by default.
 *
 * `pauseUntil` is the deadline before which the queue is not flushed, stored as `pause_until`.
 *
 * `held` keeps the queue from being flushed while it is true.
 *
 * `owner` is the account the queue belongs to, or null while it is not known.
 */
@Serializable
internal data class OutboxFile(
    val v: Int = 1,
    @SerialName("pause_until") val pauseUntil: Long = 0,
    val entries: List<OutboxEntry> = emptyList(),
    val held: Boolean = false,
    val owner: Long? = null,
)
