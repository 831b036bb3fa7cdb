/*
 * Drives the per-app routing sheet inside a Robolectric ComponentActivity and checks it through
 * its test tags. The first test keeps the app list, visibility and global flag in Compose state,
 * so the callbacks it passes feed changes back into the sheet. It then searches, flips a switch
 * and presses back. The second test checks that a hard-locked app and global mode each disable
 * switches. Both tests advance the main clock by 400 ms after setting content, before they query
 * any node.
 */
package ru.valvotra.vpn.ui.compose.sheets

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.AppInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class PerAppRoutingSheetTest {
    /**
     * The empty rule sets no content of its own. Each test builds its own activity and calls
     * setContent on it, so the rule only supplies the clock and the node finders.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun searchNarrowsToggleIsStoredAndBackCloses() {
        // The list is held in mutableStateOf so the toggle callback's reassignment recomposes the
        // sheet with the new throughVpn value. The third entry is hard-locked and already off the
        // VPN.
        var apps by mutableStateOf(
            listOf(
                AppInfo("org.telegram.messenger", "Telegram"),
                AppInfo("com.bank.app", "Банк"),
                AppInfo("com.core.sys", "Системное", throughVpn = false, hardLocked = true),
            )
        )
        var visible by mutableStateOf(true)
        var global by mutableStateOf(false)
        // Records each (package, flag) pair the sheet reports, in call order, for the exact-list
        // assertion after the click.
        val toggles = mutableListOf<Pair<String, Boolean>>()
        var applied = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The fifth argument receives a package and its new flag. The last one takes no
            // arguments, hides the sheet and counts calls, so the back press can be checked to
            // close it exactly once.
            PerAppRoutingSheet(visible, apps, false, global, { pkg, vpn ->
                toggles += pkg to vpn
                // Mirrors the change into apps. Without this the switch would recompose from the
                // unchanged list, and assertIsOff below would fail.
                apps = apps.map { if (it.packageName == pkg) it.copy(throughVpn = vpn) else it }
            }, { visible = false; applied++ })
        }
        compose.mainClock.advanceTimeBy(400)
        // useUnmergedTree reaches tagged nodes that may be merged into a parent's semantics. The
        // query "tele" must keep the first app's row and drop the second's.
        compose.onNodeWithTag("perapp_search", useUnmergedTree = true).performTextInput("tele")
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithTag("perapp_row_org.telegram.messenger", useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("perapp_row_com.bank.app", useUnmergedTree = true).assertDoesNotExist()

        // The click must report false for the first app, so its default throughVpn is true and the
        // click turns it off.
        compose.onNodeWithTag("perapp_switch_org.telegram.messenger", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertEquals(listOf("org.telegram.messenger" to false), toggles)
        compose.onNodeWithTag("perapp_switch_org.telegram.messenger", useUnmergedTree = true).assertIsOff()

        // The sheet is expected to route the activity's back press to its close callback. That
        // sets visible to false, so the search field leaves the composition.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(1, applied)
        compose.onNodeWithTag("perapp_search", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun hardCoreAndGlobalModeLockTheSwitches() {
        var global by mutableStateOf(false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val apps = listOf(AppInfo("a.b", "Обычное"), AppInfo("c.d", "Ядро", throughVpn = false, hardLocked = true))
        // The callbacks do nothing here, so clicks cannot change any switch; only global is
        // mutable.
        activity.setContent { PerAppRoutingSheet(true, apps, false, global, { _, _ -> }, {}) }
        compose.mainClock.advanceTimeBy(400)
        // The hard-locked app's switch is both disabled and off while global is still false.
        compose.onNodeWithTag("perapp_switch_c.d", useUnmergedTree = true).assertIsNotEnabled().assertIsOff()
        global = true
        // waitForIdle lets the recomposition triggered by global finish before the unlocked app's
        // switch is checked to be disabled too.
        compose.waitForIdle()
        compose.onNodeWithTag("perapp_switch_a.b", useUnmergedTree = true).assertIsNotEnabled()
    }
}
