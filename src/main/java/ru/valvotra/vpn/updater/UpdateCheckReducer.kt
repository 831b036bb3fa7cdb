package ru.valvotra.vpn.updater

import ru.valvotra.vpn.data.model.CheckState
import ru.valvotra.vpn.data.model.UpdateCheckResponse
import ru.valvotra.vpn.data.model.UpdateInfo

/**
 * The update-check outcome machine: pure reducers for the two signal planes
 * (legacy check, signed poller) plus the installed-version status line.
 */
object UpdateCheckReducer {

    /**
     * Shared by the FAILED status line and the unreached-poller state, so both show the same text.
     */
    internal const val CHECK_FAILED_TEXT = "Не удалось проверить обновление"

    /** A check reached the server: state OK, error cleared. */
    fun onCheckSuccess(fresh: UpdateInfo): UpdateInfo =
        fresh.copy(checkState = CheckState.OK, lastError = null)

    /** Exception-level failure: state FAILED with a humanized error message. */
    fun onCheckFailure(prev: UpdateInfo, rawError: String?): UpdateInfo =
        prev.copy(checkState = CheckState.FAILED, lastError = UpdateErrorMapper.humanize(rawError))

    /**
     * Writes the expected-APK meta pair (checksum and size) from the server
     * response and builds the surfaced update info.
     */
    fun onLegacyCheckSuccess(
        response: UpdateCheckResponse,
        installedVersionCode: Int,
        expectedMeta: ExpectedApkMetaStore,
    ): UpdateInfo {
        // The meta pair is written on every successful check, even when no newer version is
        // offered.
        expectedMeta.writePair(response.apkSha256, response.apkSize)
        return UpdateInfo(
            isAvailable = UpdateVersionGate.isUpdateAvailable(response.versionCode, installedVersionCode),
            version = response.version,
            versionCode = response.versionCode,
            apkUrl = response.apkUrl,
            releaseNotes = response.releaseNotes,
            isRequired = response.required,
            checkState = CheckState.OK,
            lastError = null,
        )
    }

    /** Installed-version status line, keyed by the check outcome. */
    fun versionStatusText(currentVersion: String, checkState: CheckState): String = when (checkState) {
        // Shown for any OK check, whether or not an update is available, since only the check
        // state is consulted.
        CheckState.OK -> "v$currentVersion (Актуальная)"
        CheckState.FAILED -> CHECK_FAILED_TEXT
        CheckState.IDLE, CheckState.CHECKING -> "v$currentVersion"
    }

    /**
     * Reconcile ONE signed poller tick into [current]. The best signed version
     * code seen so far rides input -> output. When the poller was unreached,
     * an already-known newer version keeps [current] unchanged; otherwise the
     * check surfaces as FAILED.
     */
    fun reconcileSigned(
        current: UpdateInfo,
        bestSignedVersionCode: Int,
        signed: SignedCheck,
        installedVersionCode: Int,
    ): SignedReconcileResult {
        // The benchmark never decreases: with a prior best of 42, a tick reporting 40 still yields
        // 42, and an unreached tick keeps 42.
        val newBenchmark = when (signed) {
            is SignedCheck.Reached -> maxOf(bestSignedVersionCode, signed.info.versionCode)
            is SignedCheck.Unreached -> bestSignedVersionCode
        }
        // Strictly greater: a benchmark equal to the installed code means no update.
        val available = newBenchmark > installedVersionCode
        val surfaced = when (signed) {
            is SignedCheck.Reached -> {
                // A stale tick below the benchmark keeps the newer prior info, with only
                // availability and check state refreshed.
                val newest = if (signed.info.versionCode == newBenchmark) signed.info else current
                newest.copy(
                    isAvailable = available,
                    checkState = CheckState.OK,
                    lastError = null,
                )
            }
            is SignedCheck.Unreached -> {
                // Prior is returned as is, including its earlier check state and error message.
                if (available) {
                    current
                } else {
                    current.copy(
                        isAvailable = false,
                        checkState = CheckState.FAILED,
                        lastError = CHECK_FAILED_TEXT,
                    )
                }
            }
        }
        return SignedReconcileResult(newBenchmark, surfaced)
    }

    data class SignedReconcileResult(
        val bestSignedVersionCode: Int,
        val surfaced: UpdateInfo,
    )
}
