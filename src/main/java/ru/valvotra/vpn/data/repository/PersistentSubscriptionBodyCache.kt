package ru.valvotra.vpn.data.repository

/**
 * Persistent [SubscriptionBodyCache] implementation.
 *
 * Stores the subscription body per subscription UUID under one key each
 * (`sub_body_<uuid>`). Blank UUIDs and blank bodies are never written, and a
 * blank stored body reads back as `null`. Read failures are swallowed.
 */
class PersistentSubscriptionBodyCache internal constructor(
    private val persistence: SubscriptionBodyPersistence
) : SubscriptionBodyCache {
    override fun put(subUuid: String, body: String) {
        // A blank body is dropped, not stored, so put never clears an existing entry.
        if (subUuid.isBlank() || body.isBlank()) return
        persistence.write(keyFor(subUuid), body)
    }

    override fun get(subUuid: String): String? {
        if (subUuid.isBlank()) return null
        return try {
            persistence.read(keyFor(subUuid))?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    // A failing read reports "not empty".
    override fun isEmpty(subUuid: String): Boolean =
        try {
            // Unlike get, a blank UUID is not rejected here, so it checks the bare "sub_body_"
            // key.
            persistence.read(keyFor(subUuid)).isNullOrBlank()
        } catch (e: Exception) {
            false
        }

    /**
     * For example, UUID "abc" maps to key "sub_body_abc".
     */
    internal fun keyFor(subUuid: String): String = "$KEY_PREFIX$subUuid"

    companion object {
        const val KEY_PREFIX = "sub_body_"
        /** MMKV id for the subscription body cache. */
        const val MMKV_ID = "SUB_BODY_CACHE"
    }
}
