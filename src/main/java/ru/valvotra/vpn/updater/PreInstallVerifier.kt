package ru.valvotra.vpn.updater

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Re-verifies a staged APK's integrity immediately before handing it to the
 * installer, so a file tampered with after verification is refused.
 */
object PreInstallVerifier {
    /** Result of the pre-install re-check. */
    sealed interface Outcome {
        /** The staged file is the verified artifact — handing it to the installer is safe. */
        data object Verified : Outcome

        /**
         * The staged file no longer matches what was verified (or cannot be
         * checked) — do not hand it to the installer.
         */
        data class Mismatch(val why: String) : Outcome
    }

    /**
     * Re-hashes [file] and compares it to the pinned SHA-256, refusing to
     * install if the staged bytes no longer match — defense against
     * post-verify tampering.
     *
     * Fail-CLOSED: a missing/unreadable file or a mismatched digest both yield
     * [Outcome.Mismatch]; only a matching digest is [Outcome.Verified]. A
     * `null`/blank [expectedSha256] can never yield [Outcome.Verified] — there
     * is no digest to re-verify against, so the install is refused.
     */
    fun verify(file: File, expectedSha256: String?): Outcome {
        // Checked before hashing, so an unpinned file is refused without being read.
        if (expectedSha256.isNullOrBlank()) {
            // Hard-fail: never install an artifact we could not re-verify.
            return Outcome.Mismatch("no signed sha to pin against — never install unpinned")
        }
        val actual =
            fileSha256(file)
                ?: return Outcome.Mismatch("staged file missing or unreadable at install time")
        // fileSha256 yields lowercase hex; ignoreCase lets an uppercase-hex pin still match.
        return if (actual.equals(expectedSha256, ignoreCase = true)) {
            Outcome.Verified
        } else {
            Outcome.Mismatch("staged bytes changed since verification (sha256 differs)")
        }
    }

    /** SHA-256 of the file's bytes as lowercase hex, or null if the file is absent or unreadable. */
    fun fileSha256(file: File): String? =
        if (!file.isFile) {
            null
        } else {
            // Any read or digest failure becomes null, which verify reports as Mismatch rather
            // than throwing.
            runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(HASH_BUFFER_BYTES)
                    // read returns -1 only at end of stream; only the first `read` bytes are
                    // hashed, since the last chunk may fill the buffer partially.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        digest.update(buffer, 0, read)
                    }
                }
                // %02x pads every byte to two digits, so 0x0a becomes "0a" and the digest is
                // always 64 characters.
                digest.digest().joinToString("") { "%02x".format(it) }
            }.getOrNull()
        }

    /**
     * 8 * 1024 = 8192 bytes per read, so memory stays fixed whatever the APK size.
     */
    private const val HASH_BUFFER_BYTES: Int = 8 * 1024
}
