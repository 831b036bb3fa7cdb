package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.bootstrap.BootstrapResult
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.notification.UpdateReadyNotification
import ru.valvotra.vpn.updater.AppUpdater
import ru.valvotra.vpn.updater.InstallReadinessReducer
import ru.valvotra.vpn.updater.InstallStagingPaths
import ru.valvotra.vpn.updater.PendingInstallReducer
import ru.valvotra.vpn.updater.PreInstallVerifier
import ru.valvotra.vpn.updater.UpdateErrorMapper
import ru.valvotra.vpn.updater.UpdateVersionGate

/**
 * ViewModel для главного VPN-экрана.
 */
class VpnViewModel(
    internal val application: Application,
    private val bootstrapCoordinator: BootstrapCoordinator,
) : ViewModel() {

    companion object {
        private const val TAG                  = "VpnViewModel"
    }

    internal val _appState = MutableStateFlow(AppUiState())

    /** Флаг однократного запуска авто-restore (повторный вызов — no-op). */
    private var readyRestoreLaunched = false

    private var pendingInstallPhase: PendingInstallReducer.Phase = PendingInstallReducer.Phase.Idle

    private val _readyUpdateBanner = MutableStateFlow<String?>(null)

    private val _installPermissionRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun installUpdate() {
        if (_appState.value.updateInfo.downloadState == DownloadState.INSTALLING) return
        // Optimistic: flip the UI to INSTALLING before the pre-install re-hash suspends, so a
        // rapid second tap returns early instead of re-entering installUpdate().
        _appState.updateAndGet { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.INSTALLING, error = null)) }
        viewModelScope.launch {
            // Pre-install integrity re-hash: the staged APK is checked against the fresh signed
            // sha before the installer is launched. A mismatch aborts to ERROR; without a fresh
            // signed sha the re-hash is skipped with a warning.
            val stagedApk = InstallStagingPaths.stagedApk(application.filesDir)
            val freshSha = freshSignedApkSha()
            if (freshSha == null) {
                android.util.Log.w(TAG, "installUpdate: no fresh signed sha — legacy artifact, pre-install re-hash skipped")
            } else {
                val outcome = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    rehashStagedApk(stagedApk, freshSha)
                }
                if (outcome is PreInstallVerifier.Outcome.Mismatch) {
                    android.util.Log.e(TAG, "pre-install re-hash failed: ${outcome.why}")
                    // A staged file that fails the re-hash is removed so it can't be
                    // re-surfaced as ready later.
                    withContext(kotlinx.coroutines.Dispatchers.IO) {
                        clearStagedInstall(this@VpnViewModel, stagedApk)
                    }
                    // Clear the ready banner too, so it doesn't disagree with the ERROR state.
                    _readyUpdateBanner.value = null
                    _appState.updateAndGet { state ->
                        state.copy(updateInfo = state.updateInfo.copy(
                            downloadState = DownloadState.ERROR,
                            // Reset the progress on a failed install.
                            progress      = 0,
                            // Human-readable hash-mismatch reason.
                            error         = UpdateErrorMapper.humanize("sha256 mismatch"),
                        ))
                    }
                    return@launch
                }
            }
            // Route the install launch through the pure pending-install reducer: it decides
            // whether granting unknown-sources is needed and, if so, arms resume-on-grant.
            val transition = PendingInstallReducer.onInstallRequested(canRequestPackageInstalls())
            pendingInstallPhase = transition.phase
            when (val step = transition.step) {
                is PendingInstallReducer.Step.LaunchInstall -> launchInstaller()
                is PendingInstallReducer.Step.RequestPermission -> {
                    // Permission is not yet granted: don't launch the installer. Revert the
                    // optimistic INSTALLING → DOWNLOADED and ask the UI to request the
                    // permission; the result comes back through onUnknownSourcesPermissionResult().
                    _appState.updateAndGet { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADED)) }
                    _installPermissionRequest.tryEmit(Unit)
                }
                else -> Unit
            }
        }
    }

    /**
     * Called with the result of the unknown-sources permission request. On grant, re-runs
     * [installUpdate]; on denial, keeps the update downloaded and surfaces the reducer's
     * message.
     */
    fun onUnknownSourcesPermissionResult(granted: Boolean) {
        val transition = PendingInstallReducer.onPermissionResult(pendingInstallPhase, granted)
        pendingInstallPhase = transition.phase
        when (val step = transition.step) {
            is PendingInstallReducer.Step.ResumeInstall -> installUpdate()
            is PendingInstallReducer.Step.SurfaceDenied -> {
                _appState.updateAndGet {
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            downloadState = DownloadState.DOWNLOADED,
                            error = step.message,
                        ),
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * On app start: if an update was already downloaded and staged in a previous session,
     * re-surface it as ready — banner + notification — without re-downloading. A stale
     * staged update is dropped instead. Runs once per ViewModel.
     */
    fun restorePersistedReadyUpdate() {
        if (readyRestoreLaunched) return
        readyRestoreLaunched = true
        viewModelScope.launch {
            withContext(kotlinx.coroutines.Dispatchers.IO) { loadPersistedReadyState(this@VpnViewModel) }
            val readyVer = readyUpdateStore.readReadyVersionCode()
            if (readyVer <= 0) return@launch
            val stagedApk = InstallStagingPaths.stagedApk(application.filesDir)
            val stagedApkExists = withContext(kotlinx.coroutines.Dispatchers.IO) {
                stagedApk.exists()
            }
            val stagedSha = if (stagedApkExists) {
                withContext(Dispatchers.IO) { stagedApkSha(stagedApk) }
            } else {
                null
            }
            // The signed manifest supplies the expected sha and the update details; a failed
            // resolve leaves both unknown.
            val app = try {
                bootstrapCoordinator.resolveManifest()
                (bootstrapCoordinator.state.value as? BootstrapResult.Available)?.manifest?.app
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                Log.w(TAG, "restorePersistedReadyUpdate: manifest resolve failed", e)
                null
            }
            when (InstallReadinessReducer.evaluate(
                stagedApkExists = stagedApkExists,
                readyVersionCode = readyVer,
                installedVersionCode = 57,
                stagedApkSha256 = stagedSha,
                expectedSha256 = app?.apkSha256,
            )) {
                is InstallReadinessReducer.Verdict.ReadyToInstall -> {
                    val versionName = app?.versionName ?: ""
                    _appState.updateAndGet { state ->
                        state.copy(updateInfo = state.updateInfo.copy(
                            isAvailable          = true,
                            versionName          = versionName,
                            versionCode          = readyVer,
                            apkUrl               = app?.apkUrls?.firstOrNull() ?: state.updateInfo.apkUrl,
                            isRequired           = app?.required ?: state.updateInfo.isRequired,
                            downloadState        = DownloadState.DOWNLOADED,
                            progress             = 100,
                            error                = null,
                        ))
                    }
                    _readyUpdateBanner.value = versionName
                    // Re-show the ready notification without re-downloading.
                    UpdateReadyNotification.show(application, versionName)
                    Log.i(TAG, "staged update v$readyVer re-surfaced as ready (no re-download)")
                }
                is InstallReadinessReducer.Verdict.Stale -> {
                    // Superseded by the running build, a dangling marker, or an unhashable
                    // staged file: drop it so it doesn't linger.
                    withContext(kotlinx.coroutines.Dispatchers.IO) {
                        dropStaleStagedApk(this@VpnViewModel, stagedApk)
                    }
                    Log.i(TAG, "stale staged update v$readyVer dropped (superseded/dangling/unhashable)")
                }
                is InstallReadinessReducer.Verdict.None -> Unit
            }
        }
    }

    private fun launchInstaller() {
        val installer = AppUpdater(application)
        val launched = installer.installApk()
        if (launched) {
            // The installer was launched: the ready banner is no longer needed.
            _readyUpdateBanner.value = null
        } else {
            // Revert the optimistic INSTALLING (set in installUpdate) so the user can retry.
            _appState.updateAndGet {
                it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADED))
            }
        }
    }

    /**
     * Signed SHA-256 the staged APK must hash to, or `null`.
     * Returns the sha only when the signed manifest carries a newer app version with a
     * non-blank `apkSha256`; `null` skips the pre-install re-hash.
     */
    private fun freshSignedApkSha(): String? {
        val available = bootstrapCoordinator.state.value as? BootstrapResult.Available
        val app = available?.manifest?.app ?: return null
        if (!UpdateVersionGate.isUpdateAvailable(app.versionCode, 57)) {
            return null
        }
        return app.apkSha256.takeIf { it.isNotBlank() }
    }

    private fun canRequestPackageInstalls(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /**
     * Если обновление того же `versionCode` уже скачано ([DownloadState.DOWNLOADED]), а
     * свежие данные всё ещё говорят «обновление доступно», состояние DOWNLOADED и 100%
     * прогресс сохраняются, а не сбрасываются.
     */
    private fun withDownloadedCarryover(fresh: UpdateInfo, prev: UpdateInfo): UpdateInfo =
        if (prev.downloadState == DownloadState.DOWNLOADED &&
            fresh.isAvailable &&
            prev.versionCode > 0 &&
            fresh.versionCode == prev.versionCode
        ) {
            fresh.copy(downloadState = DownloadState.DOWNLOADED, progress = 100)
        } else {
            fresh
        }
}
