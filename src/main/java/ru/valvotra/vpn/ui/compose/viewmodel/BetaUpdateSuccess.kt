/*
 * Wraps a found update's version, release notes and APK URL into an UpdateInfo marked available,
 * then hands it to the result callback.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.UpdateInfo

class BetaUpdateSuccess(
    private val onResult: (UpdateInfo?) -> Unit,
    private val version: String,
    private val releaseNotes: String,
    private val apkUrl: String,
) {
    /**
     * The callback type matches BetaUpdateEmpty's, which passes null instead of an UpdateInfo.
     */
    fun deliver() {
        onResult(
            UpdateInfo(
                isAvailable = true,
                version = version,
                releaseNotes = releaseNotes,
                apkUrl = apkUrl,
            ),
        )
    }
}
