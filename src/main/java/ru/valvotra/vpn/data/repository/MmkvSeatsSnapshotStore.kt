package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV

/**
 * MMKV-backed last-known seat snapshot. Own instance file `USER_PROFILE_CACHE`,
 * holding a single string under one key that is overwritten on every write.
 *
 * Lazy open: the instance is only opened on first use. Every call is fenced with
 * `runCatching` — a fault degrades to "no snapshot", never a crash.
 */
class MmkvSeatsSnapshotStore : SeatsSnapshotStore {

    private val mmkv: MMKV by lazy { MMKV.mmkvWithID("USER_PROFILE_CACHE", 2) }

    /**
     * A missing key and a fault both read as null, meaning "no snapshot".
     */
    override fun read(): String? =
        runCatching { mmkv.decodeString("seats_snapshot") }
            .onFailure { Log.w(TAG, "seats snapshot read failed", it) }
            .getOrNull()

    /**
     * False when encode rejects the write or when it throws.
     */
    override fun write(snapshot: String): Boolean =
        runCatching { mmkv.encode("seats_snapshot", snapshot) }
            .onFailure { Log.w(TAG, "seats snapshot write failed", it) }
            .getOrDefault(false)

    override fun clear() {
        // A failed remove is only logged, so an old snapshot can still be read later.
        runCatching { mmkv.removeValueForKey("seats_snapshot") }
            .onFailure { Log.w(TAG, "seats snapshot clear failed", it) }
    }

    private companion object {
        const val TAG = "SeatsSnapshot"
    }
}
