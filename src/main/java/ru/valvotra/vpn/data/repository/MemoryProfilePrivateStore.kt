/*
 * Keeps profile values in memory: unknown keys read as null, writes always report success, and
 * clearAll drops every entry.
 */
package ru.valvotra.vpn.data.repository

/** In-memory stand-in. Empty by default = a cold start (nothing seeded). */
class MemoryProfilePrivateStore(initial: Map<String, String> = emptyMap()) : ProfilePrivateStore {
    /**
     * A copy of initial, so writes never change the caller's map.
     */
    val stored: MutableMap<String, String> = LinkedHashMap(initial)

    override fun read(key: String): String? = stored[key]

    override fun write(key: String, value: String): Boolean {
        stored[key] = value
        return true
    }

    override fun remove(key: String) {
        stored.remove(key)
    }

    override fun clearAll() {
        stored.clear()
    }
}
