package ru.valvotra.vpn.updater

/**
 * Pure presentation reducer for the startup install-ready prompt.
 *
 * Maps, in precedence order:
 *   1. no staged ready build                                → [Verdict.None]
 *   2. staged file missing or its SHA256 unavailable        → [Verdict.Stale]
 *   3. no expected digest                                   → [Verdict.None]
 *   4. SHA256 mismatch                                      → [Verdict.Stale]
 *   5. verified and strictly newer than installed           → [Verdict.ReadyToInstall], otherwise [Verdict.None]
 *
 * All I/O results (file probe, SHA256 computation) are passed in; this object performs no I/O.
 */
object InstallReadinessReducer {

    /** Startup offer verdict. */
    sealed interface Verdict {
        /** Nothing actionable. */
        data object None : Verdict

        /** A staged, SHA256-verified, strictly-newer APK is ready to install. */
        data object ReadyToInstall : Verdict

        /** A staged build exists but its file is missing/unreadable/mismatched. */
        data object Stale : Verdict
    }

    /**
     * @param stagedApkExists        whether the staged file is present.
     * @param readyVersionCode  staged version code (0 = none).
     * @param installedVersionCode  the currently installed version code.
     * @param stagedApkSha256        hex SHA256 of the staged file; `null` if it could not be computed.
     * @param expectedSha256    the expected SHA256; `null`/blank = unknown.
     */
    fun evaluate(
        stagedApkExists: Boolean,
        readyVersionCode: Int,
        installedVersionCode: Int,
        stagedApkSha256: String?,
        expectedSha256: String?,
    ): Verdict {
        // 1. Nothing staged.
        if (readyVersionCode <= 0) return Verdict.None

        // 2. File missing, or its SHA256 could not be computed.
        if (!stagedApkExists || stagedApkSha256 == null) return Verdict.Stale

        // 3. No digest to verify against.
        if (expectedSha256.isNullOrBlank()) return Verdict.None

        // 4. Digest mismatch.
        if (!stagedApkSha256.equals(expectedSha256, ignoreCase = true)) return Verdict.Stale

        // 5. Verified. Only a strictly newer build is worth an offer; otherwise show nothing.
        val isStrictlyNewer = readyVersionCode > installedVersionCode
        // Equal or older builds yield None, not Stale, so a verified file that matches the
        // installed build is not offered again. Example: ready 42, installed 42 gives None; ready
        // 43 gives ReadyToInstall. Stale is reachable only once a positive ready code exists. A
        // missing expected digest returns None even for an existing file, because there is nothing
        // to compare against.
        return if (isStrictlyNewer) Verdict.ReadyToInstall else Verdict.None
    }
}
