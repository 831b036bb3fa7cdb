/*
 * Drives UpdateModalContent and UpdateReadyBanner through the download states and records each
 * callback in order. A snapshot state holds the DownloadState, so each assignment recomposes both.
 * The error text is passed only in ERROR, and the banner is visible only in DOWNLOADED.
 */
package ru.valvotra.vpn.ui.compose.components.update

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.DownloadState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateModalTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun laterDownloadInstallAndRetryReachTheirCallbacks() {
        var state by mutableStateOf(DownloadState.AVAILABLE)
        val calls = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            UpdateModalContent(
                version = "1.0.58", releaseNotes = "Исправления", apkUrl = "http://127.0.0.1/app.apk",
                downloadState = state, progress = 0,
                onDismiss = { calls += "later" }, onDownload = { calls += "download $it" }, onInstall = { calls += "install" },
                errorMessage = if (state == DownloadState.ERROR) "Нет сети" else null,
            )
            // Both composables share one composition, so in DOWNLOADED two УСТАНОВИТЬ nodes exist.
            UpdateReadyBanner(version = "1.0.58", visible = state == DownloadState.DOWNLOADED, onInstall = { calls += "banner" })
        }
        rule.onNodeWithText("Позже").performClick()
        // Download passes the apk URL to onDownload.
        rule.onNodeWithText("ОБНОВИТЬ").performClick()
        state = DownloadState.DOWNLOADING
        // While downloading, the Later button is gone.
        rule.onNodeWithText("Позже").assertDoesNotExist()
        state = DownloadState.ERROR
        rule.onNodeWithText("Нет сети").assertExists()
        // Retry calls onDownload again with the same URL, giving the second download entry.
        rule.onNodeWithText("ПОВТОРИТЬ").performClick()
        state = DownloadState.DOWNLOADED
        // The modal's button first, then the ready banner's.
        rule.onAllNodesWithText("УСТАНОВИТЬ")[0].performClick()
        rule.onAllNodesWithText("УСТАНОВИТЬ")[1].performClick()
        // Expected order: later, download, download again from retry, the modal's install, then
        // the banner's install.
        assertEquals(
            listOf("later", "download http://127.0.0.1/app.apk", "download http://127.0.0.1/app.apk", "install", "banner"),
            calls,
        )
    }
}
