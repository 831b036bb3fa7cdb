/*
 * Checks ConnectionIsland's visibility, text and position through the EimiLink it writes to. Each
 * test composes the island, pauses the main clock and steps it with run, which also idles the main
 * looper so that layout and inset dispatch happen between frames. Assertions then read
 * islandShown, islandTextKey and islandIcon from the link.
 */
package ru.valvotra.vpn.ui.compose.island

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.ui.compose.eimi.EimiLink

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectionIslandTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The island animates every frame, so time is stepped by hand and the window is laid out between steps. */
    private fun run(ms: Long) {
        // Steps in whole 100 ms frames and drops any remainder: run(1_500) is 15 frames, run(150)
        // only one.
        repeat((ms / 100).toInt()) {
            compose.mainClock.advanceTimeBy(100)
            // Idling the looper runs pending layout and posted work before the next frame.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun islandOpensChangesTextWithTheStageAndCloses() {
        val link = EimiLink()
        var stage by mutableStateOf<ConnectionToast.Stage?>(null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ConnectionIsland(stage, "nl1", {}, link = link) }
        compose.mainClock.autoAdvance = false
        run(500)
        // With no stage the island stays hidden.
        assertFalse(link.islandShown)

        stage = ConnectionToast.Stage(ConnectionToast.Step.CONNECTING, ConnectionToast.CONNECTING)
        run(1_500)
        assertTrue(link.islandShown)
        // The text key joins title and subtitle with a bar; a plain stage has an empty subtitle.
        assertEquals("${ConnectionToast.CONNECTING}|", link.islandTextKey)
        assertNotNull(link.islandIcon)

        stage = ConnectionToast.Stage(ConnectionToast.Step.SWITCHING, ConnectionToast.switchingTo("DE-1"))
        run(1_500)
        // switchingTo splits into a title and a subtitle that names the server.
        assertEquals("Переключаем|на DE-1…", link.islandTextKey)

        stage = ConnectionToast.Stage(ConnectionToast.Step.CONNECTED, ConnectionToast.CONNECTED)
        run(1_500)
        assertEquals("${ConnectionToast.CONNECTED}|", link.islandTextKey)

        stage = null
        // Closing is given 4 s, longer than the opening steps.
        run(4_000)
        assertFalse(link.islandShown)
        // Once hidden, the link drops the icon position too.
        assertNull(link.islandIcon)
    }

    @Test
    fun theIslandMovesWithAStatusBarThatChangesAfterItIsShown() {
        val link = EimiLink()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Edge to edge, as the app's activity draws, so the status bar reaches the island.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.setContent { ConnectionIsland(ConnectionToast.Stage(ConnectionToast.Step.CONNECTING, ConnectionToast.CONNECTING), "nl1", {}, link = link) }
        compose.mainClock.autoAdvance = false
        run(1_500)
        val iconY = link.islandIcon!!.y
        // A 200-pixel top status bar, dispatched after the island is already shown.
        val statusBar = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 200, 0, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, statusBar)
        run(1_500)
        // The icon must move down by more than half of the new inset.
        assertTrue("icon at ${link.islandIcon!!.y}, was $iconY", link.islandIcon!!.y > iconY + 100)
    }
}
