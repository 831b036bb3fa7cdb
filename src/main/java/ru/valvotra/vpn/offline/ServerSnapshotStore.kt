package ru.valvotra.vpn.offline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Thread-safe facade over one [SnapshotPersistence] key. `record*` are
 * NON-suspend; writes are queued and applied in order by a single
 * coroutine, which persists the document and then publishes it.
 */
class ServerSnapshotStore(
    private val persistence: SnapshotPersistence,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val _snapshot = MutableStateFlow(ServerSnapshotCodec.decode(persistence.get()))
    val snapshot: StateFlow<ServerSnapshot?> = _snapshot.asStateFlow()

    private sealed interface Cmd
    private data class PutServers(val servers: List<ServerInfo>) : Cmd
    private data class PutLastConcrete(val rec: LastConcreteServer) : Cmd

    // UNLIMITED channel so trySend never drops a write.
    private val channel = Channel<Cmd>(capacity = Channel.UNLIMITED)

    init {
        scope.launch {
            // A single consumer applies each command to the latest state, so interleaved record
            // calls never overwrite each other's field.
            for (cmd in channel) {
                // A cold or undecodable store starts empty, so a first lastConcrete write saves an
                // empty server list with capturedAtMs 0.
                val current = _snapshot.value ?: ServerSnapshot(servers = emptyList())
                val updated = when (cmd) {
                    is PutServers -> current.copy(
                        servers = cmd.servers,
                        capturedAtMs = nowMs(),
                    )
                    is PutLastConcrete -> current.copy(lastConcrete = cmd.rec)
                }
                // Persisting before publishing means observers only see states already handed to
                // persistence.
                persistence.put(ServerSnapshotCodec.encode(updated))
                _snapshot.value = updated
            }
        }
    }

    /** Queues the server list and stamps [ServerSnapshot.capturedAtMs]. */
    fun recordOnlineList(servers: List<ServerInfo>) {
        // The trySend result is ignored, since with unlimited capacity it can only fail once the
        // channel is closed.
        channel.trySend(PutServers(servers))
    }

    /** Queues the last concrete server. */
    fun recordLastConcrete(rec: LastConcreteServer) {
        channel.trySend(PutLastConcrete(rec))
    }
}
