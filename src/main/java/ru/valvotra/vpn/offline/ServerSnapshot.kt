package ru.valvotra.vpn.offline

import kotlinx.serialization.Serializable
import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Whole-document snapshot of the client's local offline state, persisted
 * as ONE JSON string.
 *
 * [schemaVersion] = 1 — the codec rejects anything else, so a
 * other-version file is simply ignored (decode returns NULL).
 */
@Serializable
data class ServerSnapshot(
    val schemaVersion: Int = 1,

    /** The last server list recorded via [ServerSnapshotStore.recordOnlineList]. */
    val servers: List<ServerInfo>,

    /** The last concrete server recorded via [ServerSnapshotStore.recordLastConcrete]. */
    val lastConcrete: LastConcreteServer? = null,

    /** Epoch ms of the last WRITE into the `servers` field of this file. */
    val capturedAtMs: Long = 0L,
)
