package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.data.model.CheckState
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.updater.SignedCheck
import ru.valvotra.vpn.updater.UpdateCheckReducer
import ru.valvotra.vpn.updater.UpdateVersionGate

/** MMKV key holding the timestamp used to throttle automatic update checks. */
internal const val KEY_LAST_UPDATE_CHECK_TS = "updater_last_check_ts"

/** Logcat tag for the update download paths. */
private const val UPD_TAG = "VpnViewModel"

class VpnViewModel : ViewModel() {

    companion object {
        private const val TAG = "VpnViewModel"
    }

    /**
     * Every lateinit property must be assigned before any public method runs; reading an
     * unassigned one throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    private lateinit var apiRepository: ApiRepository
    /**
     * Internal rather than private so the top-level downloadUpdateTask can reach it through
     * with(viewModel); keep both flows internal while that function lives outside the class.
     */
    internal lateinit var _appState: MutableStateFlow<AppUiState>
    internal lateinit var _readyUpdateBanner: MutableStateFlow<String?>

    /** HTTP client for the legacy APK download through [ru.valvotra.vpn.updater.AppUpdater]. */
    private lateinit var downloadHttpClient: okhttp3.OkHttpClient

    /** Resolves the signed bootstrap manifest used by the multichannel update path. */
    private lateinit var bootstrapCoordinator: BootstrapCoordinator

    /** HTTP client handed to [ru.valvotra.vpn.bootstrap.UpdateController] for the signed download. */
    private lateinit var bootstrapHttpClient: okhttp3.OkHttpClient
    private lateinit var drEndpointResolver: ru.valvotra.vpn.domain.dr.DrEndpointResolver

    /**
     * Best signed versionCode kept across signed update checks
     * (see [UpdateCheckReducer.reconcileSigned]).
     */
    private var bestSignedVersionCode: Int = 0

    /**
     * Check for updates. With [ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL] ON the
     * offer comes from the signed manifest ([checkForUpdateFromManifest]) reconciled by
     * [UpdateCheckReducer.reconcileSigned]; with the flag OFF the legacy unsigned check through
     * [ApiRepository] is used.
     *
     * [onCompleted]: invoked when the check finishes, with true if the update server was reached
     * and false otherwise.
     */
    fun checkForUpdate(onCompleted: ((Boolean) -> Unit)? = null) {
        // Runs on viewModelScope, so the check is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Mark the check as running.
            _appState.update { it.copy(updateInfo = it.updateInfo.copy(checkState = CheckState.CHECKING)) }
            if (!ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL) {
                // Legacy path: unsigned check through the API repository.
                try {
                    val response = apiRepository.checkUpdate()
                    // The installed versionCode 57 also appears in the signed check, the manifest
                    // gate and the signed download; all of them must stay in step.
                    val updateInfo = UpdateCheckReducer.onLegacyCheckSuccess(
                        response,
                        57, // installed versionCode
                        expectedApkMeta,
                    )
                    // Carry the downloaded flag across the refresh.
                    _appState.update { state ->
                        state.copy(
                            updateInfo = withDownloadedCarryover(updateInfo, state.updateInfo),
                        )
                    }
                    // Called after the state update, so the callback sees the new offer.
                    onCompleted?.invoke(true)
                } catch (e: CancellationException) {
                    // Honour cooperative cancellation — never convert it into a failure state.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Update check failed", e)
                    _appState.update {
                        it.copy(
                            updateInfo = UpdateCheckReducer.onCheckFailure(it.updateInfo, e.message),
                        )
                    }
                    onCompleted?.invoke(false)
                }
            } else {
                // Signed path: the offer is anchored on the coordinator's signed manifest.
                val signedCheck = checkForUpdateFromManifest()
                // Reconciles against the offer currently shown, read here as a snapshot before the
                // update below.
                val reconcile = UpdateCheckReducer.reconcileSigned(
                    current = _appState.value.updateInfo,
                    bestSignedVersionCode = bestSignedVersionCode,
                    signed = signedCheck,
                    installedVersionCode = 57,
                )
                // Stored before the offer is written so the next check reconciles against the best
                // signed versionCode seen so far, not the starting 0.
                bestSignedVersionCode = reconcile.bestSignedVersionCode
                _appState.update { state ->
                    state.copy(updateInfo = withDownloadedCarryover(reconcile.surfaced, state.updateInfo))
                }
                persistReconciledOffer(signedCheck, reconcile)
                // True only for SignedCheck.Reached, so a cached manifest or a failed resolve
                // reports false, which the auto-check passes to UpdateThrottle.stampFor.
                onCompleted?.invoke(signedCheck is SignedCheck.Reached)
            }
        }
    }

    /**
     * Runs [checkForUpdate] only when [ru.valvotra.vpn.updater.UpdateThrottle] reports that a check
     * is due, based on the timestamp stored under [KEY_LAST_UPDATE_CHECK_TS].
     */
    fun autoCheckForUpdateIfDue() {
        val mmkv = com.tencent.mmkv.MMKV.defaultMMKV()
        // Reads 0 when no check has ever been stored.
        val lastMs = mmkv.decodeLong(KEY_LAST_UPDATE_CHECK_TS, 0L)
        if (!ru.valvotra.vpn.updater.UpdateThrottle.isDue(lastMs, System.currentTimeMillis())) {
            Log.d(TAG, "auto update-check throttled (last check < 24h ago)")
            return
        }
        // Fire-and-forget; the marker stamps from the completion callback.
        checkForUpdate { reached ->
            mmkv.encode(
                KEY_LAST_UPDATE_CHECK_TS,
                ru.valvotra.vpn.updater.UpdateThrottle.stampFor(reached, System.currentTimeMillis()),
            )
        }
    }

    /**
     * Resolves the bootstrap manifest and maps it to a [SignedCheck]: only an Available result
     * fetched from the NETWORK yields [SignedCheck.Reached] with the manifest's app; any other
     * result, or a failure, yields [SignedCheck.Unreached].
     */
    private suspend fun checkForUpdateFromManifest(): SignedCheck = try {
        when (val result = bootstrapCoordinator.resolveManifest()) {
            is ru.valvotra.vpn.bootstrap.BootstrapResult.Available -> {
                // Only a manifest freshly fetched from the network counts as reaching the server;
                // any other source yields Unreached.
                if (result.source == ru.valvotra.vpn.bootstrap.BootstrapResult.Source.NETWORK) {
                    // The changelog is always empty here, and downloadUrl is empty when the
                    // manifest lists no APK URLs.
                    val app = result.manifest.app
                    SignedCheck.Reached(
                        UpdateInfo(
                            updateAvailable = UpdateVersionGate.isUpdateAvailable(
                                app.versionCode,
                                57,
                            ),
                            currentVersion = app.versionName,
                            versionCode = app.versionCode,
                            changelog = "",
                            // First APK URL of the manifest's app, or empty.
                            downloadUrl = app.apkUrls.firstOrNull().orEmpty(),
                            required = app.required,
                        ),
                    )
                } else {
                    // A manifest not fetched from the network does not count as reaching the server.
                    Log.w(TAG, "manifest check served ${result.source} (not a live server contact) — signed unreached")
                    SignedCheck.Unreached
                }
            }
            else -> SignedCheck.Unreached
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as Unreached; the caller's onCompleted is then
        // never invoked and the throttle timestamp stays unchanged.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "checkForUpdateFromManifest failed", e)
        // Every non-cancellation failure becomes Unreached, so the signed branch of checkForUpdate
        // always reaches onCompleted unless the coroutine is cancelled.
        SignedCheck.Unreached
    }

    /**
     * Download update: through the signed manifest's app when the multichannel path has one,
     * otherwise through [ru.valvotra.vpn.updater.AppUpdater] on the download client.
     */
    fun downloadUpdate(apkUrl: String, version: String) {
        // Idempotency guard — ignore repeated clicks while a download is already running.
        if (_appState.value.updateInfo.downloadState == DownloadState.DOWNLOADING) {
            // Only DOWNLOADING blocks a new request; every other state starts a fresh download.
            return // already downloading; ignore the duplicate click
        }

        // Clears the ready banner from any earlier download before the new one starts.
        _readyUpdateBanner.value = null

        // Set downloading state and reset the progress.
        _appState.update {
            // Progress goes back to 0 so the UI never shows the previous run's value.
            it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADING, downloadProgress = 0))
        }

        if (ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL) {
            // Signed path: used only when a signed manifest has been resolved; otherwise
            // fall through to the legacy download below.
            val app = (bootstrapCoordinator.state.value
                as? ru.valvotra.vpn.bootstrap.BootstrapResult.Available)?.manifest?.app
            if (app != null) {
                // The signed path takes its URL from the manifest's app, so apkUrl is used only by
                // the legacy download.
                downloadSignedUpdate(app)
                return
            }
        }

        // Legacy path: plain download through AppUpdater on the shared download client.
        val updater = ru.valvotra.vpn.updater.AppUpdater(
            application,
            downloadHttpClient,
        )
        viewModelScope.launch {
            downloadUpdateTask(updater, apkUrl, this@VpnViewModel)
        }
    }

    /**
     * Start the SIGNED update download: runs [ru.valvotra.vpn.updater.SignedDownloadDriver] for
     * [app] with a [ru.valvotra.vpn.bootstrap.UpdateController] on the bootstrap client, writing
     * its progress into the app state.
     */
    private fun downloadSignedUpdate(app: ru.valvotra.vpn.bootstrap.AppDescriptor) {
        viewModelScope.launch {
            // A new controller is built for each signed download, on the bootstrap client.
            val updater = ru.valvotra.vpn.bootstrap.UpdateController(
                application,
                bootstrapHttpClient,
                currentRoadResolver = {
                    // No road gate means no current road.
                    drEndpointResolver.getRoadGate()?.currentRoad()
                },
            )
            Log.d(UPD_TAG, "signed update: signer pin=${updater.installedSignerSha256()}")
            ru.valvotra.vpn.updater.SignedDownloadDriver.run(
                app = app,
                installedVersionCode = 57,
                step = updater::installSigned,
                readyUpdateStore = readyUpdateStore,
                updateOfferStore = updateOfferStore,
                applyUpdate = { transform ->
                    _appState.update { state -> state.copy(updateInfo = transform(state.updateInfo)) }
                },
            )
        }
    }

}

/**
 * Top-level function that runs with the ViewModel as receiver so its callbacks can write the
 * internal flows.
 */
private suspend fun downloadUpdateTask(
    updater: ru.valvotra.vpn.updater.AppUpdater,
    apkUrl: String,
    viewModel: VpnViewModel,
) = with(viewModel) {
    try {
        Log.d(UPD_TAG, "Starting download task...")

        updater.startLegacyDownloadAndInstall(
            apkUrl = apkUrl,
            onProgress = { progress ->
                Log.v(UPD_TAG, "Download progress: $progress%")
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadProgress = progress)) }
            },
            onVerifying = {
                Log.i(UPD_TAG, "Download complete, verifying...")
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.VERIFYING)) }
            },
            onSuccess = { file ->
                Log.i(UPD_TAG, "Download success: ${file.absolutePath}")
                _appState.update {
                    // Progress returns to 0 and isDownloaded is set, so the offer shows as ready
                    // to install.
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            downloadState = DownloadState.AVAILABLE,
                            downloadProgress = 0,
                            isDownloaded = true, // in-session flag → show "Install"
                        ),
                    )
                }
            },
            onError = { error ->
                Log.e(UPD_TAG, "Download error: $error")
                _readyUpdateBanner.value = null
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.ERROR)) }
            },
        )
    } catch (e: CancellationException) {
        // Normal cooperative cancellation (e.g. ViewModel cleared) — do NOT flip the
        // state to ERROR, cancelling the shared scope is not a download failure.
        throw e
    } catch (e: Exception) {
        Log.e(UPD_TAG, "Download task exception", e)
        // Clears the banner just as onError does, so a thrown exception and a reported error leave
        // the same state.
        _readyUpdateBanner.value = null
        _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.ERROR)) }
    }
}
