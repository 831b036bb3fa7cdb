/*
 * Checks the server picker sheet and the selector card in a Robolectric activity, finding nodes
 * through the tag builders the sheet exposes. The main test keeps favourites and the selection in
 * Compose state, so the star and pick callbacks feed straight back into the sheet. It then walks
 * the All, Favourites and Recent segments, collapses a country, and picks a server followed by
 * auto. The other tests cover an unavailable selection dismissed by back press, and a card that
 * ignores taps in "admin_pinned" mode.
 */
package ru.valvotra.vpn.ui.compose.sheets

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.ui.compose.components.ServerSelectorCard
import ru.valvotra.vpn.ui.compose.viewmodel.ServerFilter

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ServerPickerSheetTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Two servers share one country and one is in another. The fifth value is shown as a
     * percentage, as the "85%" check confirms. Only NL-1 has the last flag set, and it is the only
     * row that carries a recommended mark.
     */
    private val servers = listOf(
        ServerInfo("NL-1", "Нидерланды", "🇳🇱", "Амстердам", 20, true),
        ServerInfo("NL-2", "Нидерланды", "🇳🇱", "Роттердам", 85, false),
        ServerInfo("DE-1", "Германия", "🇩🇪", "Франкфурт", 50, false),
    )

    @Test
    fun listsByCountryFiltersMarksFavouriteAndSelectsServerThenAuto() {
        // favorites starts empty. The star callback toggles membership, so a second click on the
        // same star would remove the code again.
        var favorites by mutableStateOf(emptySet<String>())
        var selected by mutableStateOf<String?>(null)
        val picks = mutableListOf<String?>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The sixth argument, listOf("DE-1"), is what the Recent segment shows as its only
            // row.
            ServerPickerSheet(
                true, servers, selected, false, favorites, listOf("DE-1"),
                { code -> favorites = if (code in favorites) favorites - code else favorites + code },
                { code -> picks += code; selected = code },
                {},
            )
        }
        compose.onNodeWithTag(pickerHeaderTag("Нидерланды"), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag(pickerHeaderTag("Германия"), useUnmergedTree = true).assertExists()
        // With the fourth argument false, NL-1 carries the recommended mark, while NL-2 shows its
        // number tag instead.
        compose.onNodeWithTag(pickerRecommendedTag("NL-1"), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag(pickerRecommendedTag("NL-2"), useUnmergedTree = true).assertDoesNotExist()
        compose.onNodeWithTag(pickerNumTag("NL-2"), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("85%").assertExists()
        compose.onNodeWithTag(pickerSegmentCountTag(ServerFilter.ALL), useUnmergedTree = true).assertExists()

        // The assertion on favorites confirms the star passed the server code to the toggle
        // lambda.
        compose.onNodeWithTag(pickerStarTag("NL-2"), useUnmergedTree = true).performClick()
        assertEquals(setOf("NL-2"), favorites)
        compose.onNodeWithTag(pickerSegmentTag(ServerFilter.FAVORITES), useUnmergedTree = true).performClick()
        compose.onNodeWithTag(pickerRowTag("NL-2"), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag(pickerRowTag("DE-1"), useUnmergedTree = true).assertDoesNotExist()
        // Recent shows DE-1, the one code in the list passed to the sheet, and hides NL-1.
        compose.onNodeWithTag(pickerSegmentTag(ServerFilter.RECENT), useUnmergedTree = true).performClick()
        compose.onNodeWithTag(pickerRowTag("DE-1"), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag(pickerRowTag("NL-1"), useUnmergedTree = true).assertDoesNotExist()

        // Collapsing a country hides its rows.
        compose.onNodeWithTag(pickerSegmentTag(ServerFilter.ALL), useUnmergedTree = true).performClick()
        // Tapping a country header collapses it: its rows leave the tree while the header stays.
        compose.onNodeWithTag(pickerHeaderTag("Нидерланды"), useUnmergedTree = true).performClick()
        compose.onNodeWithTag(pickerRowTag("NL-1"), useUnmergedTree = true).assertDoesNotExist()

        compose.onNodeWithTag(pickerRowTag("DE-1"), useUnmergedTree = true).performClick()
        // 500 ms of clock time separate the picks. The recorded list is DE-1 then null, so
        // choosing auto reports a null code.
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithTag(PICKER_AUTO_TAG, useUnmergedTree = true).performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
        assertEquals(listOf("DE-1", null), picks)
    }

    @Test
    fun unavailableSelectionShowsBannerAndScrimCloses() {
        var dismissed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // "FI-9" is not among the servers, so the unavailable banner shows. The fourth
            // argument is true here, and no recommended mark appears.
            ServerPickerSheet(true, servers, "FI-9", true, emptySet(), emptyList(), {}, {}, { dismissed++ })
        }
        compose.onNodeWithTag("picker_unavailable", useUnmergedTree = true).assertExists()
        // Servers from the offline path carry no recommended mark.
        compose.onNodeWithTag(pickerRecommendedTag("NL-1"), useUnmergedTree = true).assertDoesNotExist()
        // The back press is routed to the last callback, which counts exactly one dismissal.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(1, dismissed)
    }

    @Test
    fun adminPinnedCardDoesNotOpenThePicker() {
        var opened = 0
        // mode is state, so changing it recomposes the card with the same servers and selection.
        var mode by mutableStateOf("admin_pinned")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ServerSelectorCard(servers, "NL-1", emptySet(), mode, false, { opened++ }) }
        // In "admin_pinned" mode a tap does not call the open callback; after switching to
        // "pinned", one tap calls it once.
        compose.onNodeWithText("NL-1", substring = true).performClick()
        assertEquals(0, opened)
        mode = "pinned"
        compose.waitForIdle()
        compose.onNodeWithText("NL-1", substring = true).performClick()
        assertEquals(1, opened)
    }
}
