package ru.valvotra.vpn.net.road

/** Хранилище строк, куда [RoadMemory] пишет свои записи. */
interface RoadMemoryStore {
    /**
     * Null means the key has no value, and recall then returns null.
     */
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun remove(key: String)
}
