/*
 * Exercises the seats block with one seat of each kind (own, guest, gifted days and program) plus
 * an unlinked program row, all built by view(). Every callback appends a labelled string to one
 * list, so the assertions check which action fired and with which id. Auto-advance is off during
 * the unlink flows, so the test controls how long the confirm button has been shown; it arms only
 * after a delay. The second test marks the view stale, where an unlink tap refreshes instead of
 * opening the popup.
 */
package ru.valvotra.vpn.ui.compose.subscription

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SeatsBlockTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * used equals limit, hence the "занято 4 из 4" header, and ceiling 10 is above the limit. The
     * unlink callbacks receive the guest's unlinkId 7 and program id 11, and the restore callback
     * receives 21.
     */
    private fun view(stale: Boolean = false) = SeatsView(
        listOf(
            Seat.Own,
            Seat.Guest("g-1", null, modelName = "Pixel 8", unlinkId = 7),
            Seat.GiftedDays(giftId = 3, leftSeconds = 3600, modelName = "iPhone 15"),
            Seat.Program(programId = 11, appName = "Valvotra PC", modelName = "ThinkPad"),
        ),
        used = 4, limit = 4, stale = stale, ceiling = 10,
        unlinked = listOf(UnlinkedProgram(21, appName = "Старый ноутбук", canRestore = true, canHide = true)),
    )

    @Test
    fun guestsGiftsProgramsAndUnlinkAfterTheDelayedConfirm() {
        val unlinked = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SeatsBlock(
                    view(),
                    onUnlinkDevice = { unlinked += "guest $it" },
                    onUnlinkProgram = { unlinked += "program $it" },
                    onUnlinkGift = { unlinked += "gift ${it.giftId}" },
                    onRestoreProgram = { unlinked += "restore $it" },
                    onSlotAction = { unlinked += "slot ${it.target}" },
                )
            }
        }
        compose.onNodeWithText("Это устройство").assertExists()
        compose.onNodeWithText("занято 4 из 4").assertExists()
        compose.onNodeWithText("Pixel 8").assertExists()
        compose.onNodeWithText("iPhone 15").assertExists()
        compose.onNodeWithText("Valvotra PC · ThinkPad").assertExists()

        // Guest: the popup asks first; its red button arms only after a moment.
        compose.mainClock.autoAdvance = false
        // Index 0 opens the guest popup, so the own seat shows no unlink icon ahead of it.
        compose.onAllNodesWithContentDescription("Отвязать")[0].performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Отвязать гостя?").assertExists()
        // This click comes 100 ms after opening, before the button arms, so nothing is recorded.
        compose.onNodeWithText("ОТВЯЗАТЬ").performClick()
        assertEquals(emptyList<String>(), unlinked)
        // After 600 ms more the button accepts. It reports unlinkId 7, not the guest's "g-1" id.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("ОТВЯЗАТЬ").performClick()
        assertEquals(listOf("guest 7"), unlinked)
        // Cancel closes the popup, and 100 ms let it go before the next row is opened.
        compose.onNodeWithText("Отмена").performClick()
        compose.mainClock.advanceTimeBy(100)

        // Program row, then the grey row's restore and the add-seat action.
        compose.onAllNodesWithContentDescription("Отвязать")[2].performClick()
        compose.mainClock.advanceTimeBy(700)
        compose.onNodeWithText("Отвязать устройство?").assertExists()
        compose.onNodeWithText("ОТВЯЗАТЬ").performClick()
        compose.onNodeWithText("Отмена").performClick()
        compose.mainClock.advanceTimeBy(100)
        // "Вернуть" restores the unlinked program with id 21. No slot action fires in this test,
        // so the list holds no "slot" entry.
        compose.onNodeWithText("Вернуть").performClick()
        compose.mainClock.advanceTimeBy(100)
        assertEquals(listOf("guest 7", "program 11", "restore 21"), unlinked)
    }

    @Test
    fun staleSeatsRefreshInsteadOfUnlinking() {
        var refreshed = 0
        var unlinks = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Only the guest unlink and stale-tap callbacks are given; the others keep their
                // defaults.
                SeatsBlock(view(stale = true), onUnlinkDevice = { unlinks++ }, onStaleSeatTap = { refreshed++ })
            }
        }
        // With stale set, the tap goes to onStaleSeatTap and no confirmation popup opens.
        compose.onAllNodesWithContentDescription("Отвязать")[0].performClick()
        compose.onNodeWithText("Отвязать гостя?").assertDoesNotExist()
        assertEquals(1, refreshed)
        assertEquals(0, unlinks)
    }
}
