package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV

/**
 * Production [PlansCachePersistence] over the dedicated `PLANS_CACHE` MMKV id. A
 * single key holds the serialised plans response.
 *
 * Every MMKV call is fenced with `runCatching`: a fault degrades to a cache-miss
 * identical to "never cached" instead of bubbling up to the caller.
 */
class MmkvPlansCachePersistence(
    private val mmkv: MMKV = MMKV.mmkvWithID("PLANS_CACHE", 2),
) : PlansCachePersistence {

    /**
     * A thrown MMKV fault and an absent key both come back as null, so callers cannot tell them
     * apart.
     */
    override fun read(): String? =
        runCatching { mmkv.decodeString("plans_response") }.onFailure { logMmkvFault("read", it) }
            .getOrNull()

    /**
     * Faults are swallowed and encode's Boolean result is dropped, so a failed write leaves the
     * previous value or nothing.
     */
    override fun write(value: String) {
        runCatching { mmkv.encode("plans_response", value) }.onFailure { logMmkvFault("write", it) }
    }

    // Diagnostics carry the fault TYPE only, so the payload never reaches Logcat.
    private fun logMmkvFault(op: String, error: Throwable) {
        Log.w(TAG, "PLANS_CACHE $op failed: ${error.javaClass.simpleName}")
    }

    private companion object {
        const val TAG = "PlansCache"
    }
}
