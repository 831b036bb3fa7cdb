package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV

/**
 * Production [ProfilePrivateStore]: a dedicated MMKV instance (`PROFILE_PRIVATE`)
 * for private profile data.
 *
 * Lazy open — the instance is only opened on first use.
 *
 * Every MMKV call is fenced with `runCatching`: a fault degrades to a silent
 * cache-miss (the same answer as "key absent") and is only logged.
 */
class MmkvProfilePrivateStore : ProfilePrivateStore {

    private val mmkv: MMKV by lazy { MMKV.mmkvWithID("PROFILE_PRIVATE", 2) }

    override fun read(key: String): String? =
        runCatching { mmkv.decodeString(key) }
            .onFailure { Log.w(TAG, "private read failed: $key", it) }
            .getOrNull()

    /**
     * Returns encode's own result; a thrown fault also reports false, so both kinds of failure
     * look the same.
     */
    override fun write(key: String, value: String): Boolean =
        runCatching { mmkv.encode(key, value) }
            .onFailure { Log.w(TAG, "private write failed: $key", it) }
            .getOrDefault(false)

    override fun remove(key: String) {
        // A fault here is only logged, so the key may still be present afterwards.
        runCatching { mmkv.removeValueForKey(key) }
            .onFailure { Log.w(TAG, "private remove failed: $key", it) }
    }

    /**
     * Wipes every key in the PROFILE_PRIVATE instance, not just one entry.
     */
    override fun clearAll() {
        runCatching { mmkv.clearAll() }
            .onFailure { Log.w(TAG, "private clear failed", it) }
    }

    private companion object {
        const val TAG = "ProfilePrivate"
    }
}
