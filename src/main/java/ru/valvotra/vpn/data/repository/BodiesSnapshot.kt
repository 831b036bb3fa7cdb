/*
 * Declares a snapshot record that kotlinx.serialization can encode and decode as one value.
 */
package ru.valvotra.vpn.data.repository

import kotlinx.serialization.Serializable
import ru.valvotra.vpn.domain.connection.SubSource

/**
 * Only etag, mode, current and pinned may hold null; the other fields need real values.
 */
@Serializable
data class BodiesSnapshot(
    val etag: String?,
    val keyFp: String,
    val mode: String?,
    val current: String?,
    val pinned: String?,
    val servers: List<SnapshotServer>,
    val serverT: Long,
    val checkedAtMs: Long,
    val source: SubSource,
)
