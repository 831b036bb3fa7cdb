/*
 * Checks that VpnPowerButton runs the toggle lambda from the latest composition rather than one
 * captured at an earlier tap. The key is read inside setContent, so setting it recomposes the
 * button with a new lambda that closes over the new value.
 */
package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.repository.VpnState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnPowerButtonTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aTapAfterTheKeyArrivesRunsTheNewToggleEvenWhenTheButtonWasTappedBefore() {
        // As on the VPN screen: the toggle takes the connection key, which may arrive after a first tap.
        val key = mutableStateOf<String?>(null)
        val taps = mutableListOf<String?>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val current = key.value
            VpnPowerButton(VpnState.DISCONNECTED) { taps += current }
        }
        // The first tap, before any key exists, must record null.
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForIdle()
        // Each waitForIdle lets the tap or state change settle before the next step.
        key.value = "uuid-1"
        compose.waitForIdle()
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForIdle()
        // A stale lambda would record null twice instead of null and then the new key.
        assertEquals(listOf(null, "uuid-1"), taps)
    }
}
