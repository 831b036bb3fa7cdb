/*
 * Checks MainBottomNav tab selection and hiding. The selected tab and the overlay flags are
 * snapshot states. onNavigate writes the tapped item back to selected and onHeightMeasured stores
 * the measured height, so the test sees what the bar reports.
 */
package ru.valvotra.vpn.ui.compose.navigation

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainBottomNavTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun tappingATabSwitchesToItAndAnOverlayHidesTheBar() {
        // Eleven flags, all off, so the bar starts visible.
        val none = Overlays(false, false, false, false, false, false, false, false, false, false, false)
        var overlays by mutableStateOf(none)
        // Starts on VPN, so each tap is a real change.
        var selected by mutableStateOf(BottomNavItem.VPN)
        var height = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MainBottomNav(
                showBottomNav = true, overlays = overlays, selected = selected,
                newsUnreadCount = 2, supportUnreadCount = 0,
                onNavigate = { selected = it }, onHeightMeasured = { height = it },
            )
        }
        rule.onNodeWithText("Профиль").performClick()
        assertEquals(BottomNavItem.PROFILE, selected)
        rule.onNodeWithText("Настройки").performClick()
        assertEquals(BottomNavItem.SETTINGS, selected)
        // The bar must have reported a positive height after it was laid out.
        assertTrue(height > 0)

        // Turning on one overlay, the support chat, must remove the bar along with its Новости
        // tab.
        overlays = none.copy(supportChat = true)
        rule.onNodeWithText("Новости").assertDoesNotExist()
    }
}
