package ru.valvotra.vpn.bootstrap

import com.tencent.mmkv.MMKV

/**
 * [ManifestStore] backed by its own [MMKV] instance `MANIFEST_CACHE` (not the app default),
 * so the manifest cache can't collide with other keys. Failures read as null / false.
 */
class MmkvManifestStore(
    private val mmkv: MMKV = MMKV.mmkvWithID(
        "MANIFEST_CACHE",
        2,
    ),
) : ManifestStore {
    override fun read(key: String): String? = runCatching { mmkv.decodeString(key) }.getOrNull()

    /**
     * A false from encode and a thrown exception both come back as false.
     */
    override fun write(key: String, value: String): Boolean = runCatching { mmkv.encode(key, value) }.getOrDefault(false)

    override fun remove(key: String) {
        // A failed removal is swallowed, so a later read may still return the old value.
        runCatching { mmkv.removeValueForKey(key) }
    }
}
