package ru.valvotra.vpn.updater

import ru.valvotra.vpn.bootstrap.AppDescriptor
import ru.valvotra.vpn.bootstrap.UpdateController
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo

/**
 * Drives the signed download through [step], reporting progress via a
 * [ProgressEmitter], and maps its [UpdateController.Result] to one state
 * emission through [applyUpdate]. On [UpdateController.Result.Verified] the ready
 * version code is stored; on [UpdateController.Result.UpToDate] the persisted
 * offer is cleared; on [UpdateController.Result.Failed] the reason is shown via
 * [UpdateErrorMapper.humanize].
 */
internal object SignedDownloadDriver {

    suspend fun run(
        app: AppDescriptor,
        installedVersionCode: Int,
        step: suspend (AppDescriptor, Int, (bytesDone: Long, totalBytes: Long) -> Unit) ->
        UpdateController.Result,
        readyUpdateStore: ReadyUpdateStore,
        updateOfferStore: UpdateOfferStore,
        applyUpdate: (UpdateInfo.() -> UpdateInfo) -> Unit,
    ) {
        // Only progress changes per tick; the download state stays as it was until the outcome
        // below is emitted.
        val emitter = ProgressEmitter { percent -> applyUpdate { copy(downloadProgress = percent) } }
        when (val outcome = step(app, installedVersionCode, emitter::onBytes)) {
            is UpdateController.Result.Verified -> {
                // Stores the offered app's version code, not the installed one, and does so before
                // DOWNLOADED is emitted, so the ready code is already stored when the state
                // reports it.
                readyUpdateStore.writeReadyVersionCode(app.versionCode)
                applyUpdate { copy(downloadState = DownloadState.DOWNLOADED, downloadProgress = 100, lastError = null) }
            }
            is UpdateController.Result.UpToDate -> {
                // Progress is left untouched here; only Failed resets it to 0.
                updateOfferStore.clear()
                applyUpdate { copy(downloadState = DownloadState.IDLE) }
            }
            is UpdateController.Result.Failed -> {
                applyUpdate {
                    copy(
                        downloadState = DownloadState.ERROR,
                        downloadProgress = 0,
                        lastError = UpdateErrorMapper.humanize(outcome.reason),
                    )
                }
            }
        }
    }
}
