package ru.valvotra.vpn.updater

/**
 * Persists the server-declared APK integrity metadata (expected SHA256
 * hex + expected byte size).
 */
interface ExpectedApkMetaStore {

    /** The last hex-encoded SHA256 the server declared, or `null` if none recorded yet. */
    fun readSha256(): String?

    /** The last byte-size the server declared, or 0 if none recorded yet. */
    fun readSize(): Long

    /** Records the new expected SHA256 hex. */
    fun writeSha256(sha256: String)

    /** Records the new expected byte size. */
    fun writeSize(size: Long)

    /** Convenience: writes both in order, only when the SHA256 is non-blank and the size positive. */
    fun writePair(sha256: String, size: Long) {
        // Both values are skipped together when either is unusable, so a partial declaration never
        // overwrites just one half of the stored pair.
        if (sha256.isNotBlank() && size > 0L) {
            writeSha256(sha256)
            writeSize(size)
        }
    }
}
