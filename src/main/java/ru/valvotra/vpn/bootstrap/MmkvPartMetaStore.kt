package ru.valvotra.vpn.bootstrap

import com.tencent.mmkv.MMKV
import kotlinx.serialization.json.Json

/**
 * [PartMeta] persistence in an [MMKV] store (the default one unless given), stored as JSON.
 * Failures read as null / false.
 */
class MmkvPartMetaStore(
    private val mmkv: MMKV = MMKV.defaultMMKV(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) : PartMetaStore {
    // A missing key and a record that fails to decode both read as null, so an incompatible stored
    // format looks like no record.
    override fun read(): PartMeta? = runCatching {
        mmkv.decodeString(KEY_PART_META)?.let {
            // Extra fields in stored JSON are ignored, but a missing required field still fails
            // the decode.
            json.decodeFromString(
                PartMeta.serializer(),
                it,
            )
        }
    }.getOrNull()

    override fun write(meta: PartMeta): Boolean = runCatching {
        mmkv.encode(KEY_PART_META, json.encodeToString(PartMeta.serializer(), meta))
    }.getOrDefault(false)

    override fun clear() {
        runCatching { mmkv.removeValueForKey(KEY_PART_META) }
    }

    companion object {
        /** Key of the single stored record. */
        const val KEY_PART_META = "updater_part_meta"
    }
}
