package ru.valvotra.vpn.updater

import com.tencent.mmkv.MMKV

/**
 * MMKV (persistent, NO encryption) impl of [ReadyUpdateStore]. Key `updater_ready_version`.
 * Reads/writes are best-effort and swallow any MMKV error.
 */
class MmkvReadyUpdateStore(
    private val mmkv: MMKV = MMKV.defaultMMKV(),
) : ReadyUpdateStore {

    /**
     * A failed or absent read returns 0, which the readiness reducer's contract treats as nothing
     * staged.
     */
    override fun readReadyVersionCode(): Int =
        runCatching { mmkv.decodeInt("updater_ready_version", 0) }.getOrDefault(0)

    override fun writeReadyVersionCode(versionCode: Int) {
        runCatching { mmkv.encode("updater_ready_version", versionCode) }
    }

    /**
     * After removal, reads fall back to the 0 default.
     */
    override fun clear() {
        runCatching { mmkv.removeValueForKey("updater_ready_version") }
    }
}
