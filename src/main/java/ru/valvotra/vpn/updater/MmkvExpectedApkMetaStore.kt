/*
 * Keeps the expected APK SHA256 and byte size in an MMKV instance (the default one unless another
 * is passed) under fixed keys, wrapping each read and write in runCatching so an MMKV error yields
 * null, 0 or a dropped write.
 */
package ru.valvotra.vpn.updater

import com.tencent.mmkv.MMKV

/**
 * MMKV (persistent, NO encryption) impl of [ExpectedApkMetaStore].
 * Reads/writes are best-effort and swallow any MMKV error.
 */
class MmkvExpectedApkMetaStore(
    private val mmkv: MMKV = MMKV.defaultMMKV(),
) : ExpectedApkMetaStore {

    override fun readSha256(): String? = runCatching { mmkv.decodeString(KEY_EXPECTED_SHA256) }.getOrNull()

    /**
     * A missing key and a failed decode both come back as 0, the interface's value for no size
     * recorded.
     */
    override fun readSize(): Long = runCatching { mmkv.decodeLong(KEY_EXPECTED_SIZE, 0L) }.getOrDefault(0L)

    override fun writeSha256(sha256: String) {
        runCatching { mmkv.encode(KEY_EXPECTED_SHA256, sha256) }
    }

    override fun writeSize(size: Long) {
        runCatching { mmkv.encode(KEY_EXPECTED_SIZE, size) }
    }

    companion object {
        const val KEY_EXPECTED_SHA256 = "updater_expected_sha256"
        const val KEY_EXPECTED_SIZE = "updater_expected_size"
        const val KEY_LAST_CHECK_TS = "updater_last_check_ts"
    }
}
