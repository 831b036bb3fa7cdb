package ru.valvotra.vpn.ui.compose

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/** ComposeMainActivity on the app's real Hilt graph, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private lateinit var backend: StandInBackend

        /** Before the host creates the app, so that its clients point at the stand-in. */
        @JvmStatic @BeforeClass
        fun startBackend() { backend = StandInBackend.startForApp() }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
            System.clearProperty(NetworkModule.BACKEND_PROPERTY)
        }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun start(extra: Boolean = false): ComposeMainActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ComposeMainActivity::class.java)
        if (extra) intent.putExtra(ComposeMainActivity.EXTRA_OPEN_UPDATE_READY, true)
        // The mascot stage and the island animate for ever: the test clock is driven by hand.
        rule.mainClock.autoAdvance = false
        return Robolectric.buildActivity(ComposeMainActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(150) {
            if (condition()) return
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("not reached in time", condition())
    }

    private fun shown(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensWithFourTabsAndTheUpdateNotificationOpensProfile() {
        start(extra = true)
        shown("Настройки")
        listOf("VPN", "Профиль", "Новости", "Настройки").forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        // The profile tab's own menu is on screen.
        shown("Управление")
    }
}
