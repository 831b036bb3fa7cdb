package ru.valvotra.vpn.data.repository

import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.valvotra.vpn.data.model.PlansResponse

/**
 * Production [PlansCache]: stores the whole [PlansResponse] as one JSON
 * string through [PlansCachePersistence]. Mirrors
 * [PersistentSubscriptionBodyCache]'s shape (lazy decode on `get()`), but the
 * value is an object rather than a raw string, so it round-trips through the
 * injected kotlinx [Json] instance. Encode and decode failures are logged
 * and treated as "nothing cached".
 */
class PersistentPlansCache internal constructor(
    private val persistence: PlansCachePersistence,
    private val json: Json
) : PlansCache {
    override fun put(response: PlansResponse) {
        // An encode failure returns before writing, so the previously stored catalog stays in
        // place instead of being overwritten.
        val str = runCatching { json.encodeToString(response) }
            .onFailure { Log.w(TAG, "PLANS_CACHE encode failed: ${it.javaClass.simpleName}") }
            .getOrNull()
            ?: return
        persistence.write(str)
    }

    override fun get(): PlansResponse? {
        // A missing or blank stored string returns null without decoding, so an empty cache logs
        // no decode warning.
        val str = persistence.read()?.takeIf { it.isNotBlank() } ?: return null
        // A stored string that no longer parses as PlansResponse yields null and is left in
        // storage.
        return runCatching { json.decodeFromString<PlansResponse>(str) }
            .onFailure { Log.w(TAG, "PLANS_CACHE decode failed: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    companion object {
        private const val TAG = "PlansCache"

        /** MMKV handle id for the plans cache. */
        const val MMKV_ID = "PLANS_CACHE"

        const val KEY_PLANS_RESPONSE = "plans_response"
    }
}
