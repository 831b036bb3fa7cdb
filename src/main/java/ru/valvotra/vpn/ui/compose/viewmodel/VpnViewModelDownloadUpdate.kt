/*
 * Tracks an APK download in the app state. Progress callbacks write the reported value into
 * updateInfo. On completion the state becomes DOWNLOADED at 100, or the raw error is logged and
 * humanized, and ERROR is stored with progress reset to 0.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.update
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.updater.AppUpdater
import ru.valvotra.vpn.updater.UpdateErrorMapper

internal suspend fun VpnViewModel.downloadUpdate(updater: AppUpdater, apkUrl: String) {
    updater.downloadApkDirect(
        url = apkUrl,
        onProgress = { progress ->
            _appState.update {
                it.copy(
                    updateInfo = it.updateInfo.copy(
                        downloadProgress = progress
                    )
                )
            }
        },
        onComplete = { success, error ->
            if (success) {
                // Progress is set to 100 here whatever the last progress callback reported.
                _appState.update {
                    it.copy(
                        updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADED, downloadProgress = 100)
                    )
                }
            } else {
                // A null error is logged as "unknown". Only the humanized message reaches state.
                Log.e("VpnViewModel", "Download failed: ${error ?: "unknown"}")
                val friendly = UpdateErrorMapper.humanize(error)
                _appState.update {
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            downloadState = DownloadState.ERROR,
                            downloadProgress = 0,
                            lastError = friendly
                        )
                    )
                }
            }
        }
    )
}
