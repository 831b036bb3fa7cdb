/*
 * Stores road memory strings under their keys in a separate MMKV instance named by ID.
 */
package ru.valvotra.vpn.net.road

import com.tencent.mmkv.MMKV

/** Dedicated MMKV instance for road memory. */
class MmkvRoadMemoryStore : RoadMemoryStore {

    /**
     * Lazy, so the instance is opened on the first read, write or remove.
     */
    private val kv: MMKV by lazy { MMKV.mmkvWithID(ID) }

    override fun read(key: String): String? = kv.decodeString(key)

    override fun write(key: String, value: String) {
        kv.encode(key, value)
    }

    override fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    private companion object {
        const val ID = "ROAD_MEMORY"
    }
}
