package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV

/**
 * Production [SubscriptionBodyPersistence]: the `SUB_BODY_CACHE` MMKV instance
 * holding per-key subscription body blobs.
 *
 * Every MMKV call is fenced with `runCatching` and its fault is logged. A failed
 * write is swallowed; a failed read is rethrown as [IllegalStateException].
 */
class MmkvSubscriptionBodyPersistence(
    private val mmkv: MMKV = MMKV.mmkvWithID("SUB_BODY_CACHE", 2),
) : SubscriptionBodyPersistence {

    /**
     * Unlike write, a fault here throws, so null always means the key is absent and never a masked
     * fault.
     */
    override fun read(key: String): String? =
        runCatching { mmkv.decodeString(key) }.onFailure { logMmkvFault("read", it) }
            .getOrElse { throw IllegalStateException("SUB_BODY_CACHE read failed", it) }

    override fun write(key: String, value: String) {
        // Faults are swallowed and encode's result is dropped, so a later read returns the old
        // body or null.
        runCatching { mmkv.encode(key, value) }.onFailure { logMmkvFault("write", it) }
    }

    // Diagnostics carry the fault TYPE only, so the subscription body never
    // reaches Logcat through the exception message.
    private fun logMmkvFault(op: String, error: Throwable) {
        Log.w(TAG, "SUB_BODY_CACHE $op failed: ${error.javaClass.simpleName}")
    }

    private companion object {
        const val TAG = "SubBodyCache"
    }
}
