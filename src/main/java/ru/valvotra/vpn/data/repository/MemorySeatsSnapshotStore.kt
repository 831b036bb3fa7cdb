package ru.valvotra.vpn.data.repository

/** In-memory stand-in. Null by default = a cold start (nothing seeded). */
class MemorySeatsSnapshotStore(
    var stored: String? = null,
) : SeatsSnapshotStore {
    override fun read(): String? = stored

    override fun write(snapshot: String): Boolean {
        stored = snapshot
        // An in-memory write cannot be refused, so it always reports true.
        return true
    }

    override fun clear() {
        stored = null
    }
}
