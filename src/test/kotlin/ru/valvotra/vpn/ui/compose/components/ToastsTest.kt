/*
 * Tests the two toasts of the main screen against a hand-driven clock. The first test wires
 * NetworkErrorSignal to NetworkErrorToast through showNetworkErrorWhenNeeded, as the main screen
 * does, and checks that each raise shows the toast once for a bounded time. The second test feeds
 * stages from ConnectionToast.stageOf into ConnectionStatusToast and reads the stage it shows
 * through its content description. That includes a case where a later stage must not replace the
 * one on screen.
 */
package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.ui.compose.showNetworkErrorWhenNeeded

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToastsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aRaisedNetworkErrorShowsTheToastForFourSecondsEachTime() {
        rule.mainClock.autoAdvance = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // Wired as the main screen wires it.
            val raised = NetworkErrorSignal.raised.collectAsState()
            // The counter's value at first composition is the baseline, so a raise made by an
            // earlier test in the same process does not count as a new error.
            val seen = remember { NetworkErrorSignal.raised.value }
            val trigger: State<Int> = remember { mutableIntStateOf(0) }
            val show = remember { mutableStateOf(false) }
            // Keying on the counter restarts the effect on every raise, which is what lets a
            // second raise show the toast again.
            LaunchedEffect(raised.value) { showNetworkErrorWhenNeeded(seen, trigger, raised, show) }
            NetworkErrorToast(show.value)
        }
        rule.mainClock.advanceTimeBy(1_000)
        // With no raise after start, a full second passes with no toast.
        rule.onNodeWithText("Нет подключения к сети").assertDoesNotExist()
        repeat(2) {
            val before = NetworkErrorSignal.raised.value
            NetworkErrorSignal.raise()
            // Each raise adds exactly one to the counter; for example, 0 becomes 1 on the first
            // pass and 2 on the second.
            assertEquals(before + 1, NetworkErrorSignal.raised.value)
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithText("Нет подключения к сети").assertExists()
            // The toast is present 1 s after the raise and gone at 5 s; the second pass shows it
            // can come back after it has closed.
            rule.mainClock.advanceTimeBy(4_000)
            rule.onNodeWithText("Нет подключения к сети").assertDoesNotExist()
        }
    }

    @Test
    fun connectionToastGoesConnectingCheckingConnectedAndSwitching() {
        var stage by mutableStateOf<ConnectionToast.Stage?>(null)
        // The island runs its own frame loop, so time only moves when the test says.
        rule.mainClock.autoAdvance = false
        // The island runs its own frame loop, so with autoAdvance off the clock moves only on
        // advanceTimeBy.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { Box { ConnectionStatusToast(stage) } }
        // Nothing before the user's tap, and checking alone opens no toast.
        assertNull(ConnectionToast.stageOf(VpnState.DISCONNECTED, TrafficState.OK))
        assertNull(ConnectionToast.next(null, ConnectionToast.stageOf(VpnState.CONNECTED, TrafficState.CHECKING)))

        // Only the user's tap turns the disconnected state into the connecting stage.
        stage = ConnectionToast.stageOf(VpnState.DISCONNECTED, TrafficState.OK, tapped = true)
        // A 200 ms step is enough for each stage change to recompose the toast before its content
        // description is checked.
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithContentDescription(ConnectionToast.CONNECTING).assertExists()
        stage = ConnectionToast.stageOf(VpnState.CONNECTED, TrafficState.CHECKING)
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithContentDescription(ConnectionToast.CHECKING).assertExists()
        stage = ConnectionToast.stageOf(VpnState.CONNECTED, TrafficState.OK)
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithContentDescription(ConnectionToast.CONNECTED).assertExists()
        // The target country given as rotatingTo becomes part of the switching text.
        stage = ConnectionToast.stageOf(VpnState.CONNECTED, TrafficState.SWITCHING, rotatingTo = "Германия")
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithContentDescription("Переключаем на Германия…").assertExists()
        // During a switch a later check does not replace the switching text.
        stage = ConnectionToast.stageOf(VpnState.CONNECTED, TrafficState.CHECKING)
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithContentDescription("Переключаем на Германия…").assertExists()
    }
}
