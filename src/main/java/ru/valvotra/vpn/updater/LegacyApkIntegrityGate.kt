package ru.valvotra.vpn.updater

import java.io.File
import java.security.MessageDigest

/**
 * Post-download APK integrity verification for legacy update downloads.
 *
 * Checks, in order: file present and non-empty → file length == Content-Length →
 * stale size hint → size == expected → SHA256 == expected → Pass.
 */
object LegacyApkIntegrityGate {

    /**
     * Verdict of the integrity check.
     *
     * - [Pass]: all declared pins matched.
     * - [PassStaleMetaSkipped]: the declared size disagrees with the served Content-Length, so the
     *   size hint is treated as stale and the size pin is skipped; the SHA256 pin still applies.
     * - [Fail]: any pin declared but mismatched.
     */
    sealed interface Verdict {
        data object Pass : Verdict
        data class Fail(val why: String) : Verdict
        data object PassStaleMetaSkipped : Verdict
    }

    /**
     * Verify the downloaded APK [file] against [expectedSha256], [expectedSize] and the served
     * [contentLength].
     *
     * - File missing or empty → [Verdict.Fail].
     * - [contentLength] > 0 and file length differs → [Verdict.Fail].
     * - [expectedSize] and [contentLength] both positive but different → size pin skipped, and
     *   [Verdict.PassStaleMetaSkipped] if the SHA256 pin passes.
     * - [expectedSize] > 0 and file length differs → [Verdict.Fail].
     * - [expectedSha256] null/empty → SHA256 pin skipped; otherwise case-insensitive hex compare.
     */
    fun verify(
        file: File,
        expectedSha256: String?,
        expectedSize: Long,
        contentLength: Long,
    ): Verdict {
        if (!file.exists() || file.length() == 0L) {
            return Verdict.Fail("file missing or empty: ${file.absolutePath}")
        }
        // Download integrity vs the served byte count.
        if (contentLength > 0L && file.length() != contentLength) {
            return Verdict.Fail(
                "file length ${file.length()} != served Content-Length $contentLength",
            )
        }
        // The declared size disagrees with what was served: the size hint is stale.
        val sizeHintStale = expectedSize > 0L && contentLength > 0L && expectedSize != contentLength
        // A stale hint skips the size pin. The Content-Length check above has already tied the
        // file to the served bytes. Example: expected 1000, served 1200, file 1200 gives no size
        // failure.
        if (!sizeHintStale && expectedSize > 0L && file.length() != expectedSize) {
            return Verdict.Fail("size mismatch: expected=$expectedSize actual=${file.length()}")
        }
        // Only an empty string disables the pin. A whitespace-only value is kept and goes to the
        // compare below.
        val norm = expectedSha256?.takeIf { it.isNotEmpty() }
        if (norm != null) {
            // If the digest cannot be computed, the check fails rather than skipping the pin.
            val actual = computeSha256(file)
                ?: return Verdict.Fail("sha256 computation failed")
            if (!actual.equals(norm, ignoreCase = true)) {
                return Verdict.Fail("sha256 mismatch: expected=$norm actual=$actual")
            }
        }
        // The stale-hint verdict is reported only after every remaining pin has passed.
        return if (sizeHintStale) Verdict.PassStaleMetaSkipped else Verdict.Pass
    }

    private fun computeSha256(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val read = input.read(buf)
                if (read == -1) break
                digest.update(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256. The
        // compare above ignores case.
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
