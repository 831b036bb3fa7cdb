/*
 * Tests EimiStage against its view model's engine. Each test mounts the stage with snapshot states
 * for VPN and traffic state and steps the paused main clock by hand. It then reads the engine's
 * fields and the model's latest frame to see what state the stage passed in and what a tap did.
 */
package ru.valvotra.vpn.ui.compose.eimi

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EimiStageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are read inside setContent, so assigning them recomposes the stage with the new state.
     */
    private val state = mutableStateOf(VpnState.DISCONNECTED)
    private val traffic = mutableStateOf(TrafficState.OK)
    private val model = EimiStageViewModel()
    /**
     * The test reads the same engine instance that the stage drives through the model.
     */
    private val engine = model.engine

    private fun mount(server: String) {
        // The stage's frame loop never idles, so the clock is advanced by hand.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            EimiStage(
                state.value, traffic.value, null, server, Modifier.fillMaxSize().testTag("stage"),
                model = model, calmSetting = false,
            ) { }
        }
        // The first composition settles before any time is stepped.
        compose.waitForIdle()
    }

    private fun run(ms: Long) = compose.mainClock.advanceTimeBy(ms)

    @Test
    fun offShowsTheTurnOnBubbleAndATapReachesTheEngine() {
        mount("de")
        run(3000)
        assertEquals(EimiEngine.App.OFF, engine.app)
        // bubA.x above 0.9 after 3 s off is how the test sees the turn-on bubble shown.
        assertTrue(engine.bubA.x > 0.9)
        compose.onNodeWithTag("stage").performTouchInput { click(center) }
        run(600)
        // The tap boops Eimi, which hides the bubble for a while.
        assertTrue(engine.t - engine.boopT < 1.0)
        assertTrue(engine.bubA.x < 0.1)
    }

    @Test
    fun followsVpnAndTrafficStateAndShowsTheChosenServer() {
        mount("de")
        run(500)
        state.value = VpnState.CONNECTED
        run(1000)
        assertEquals(EimiEngine.App.CONNECTED, engine.app)
        assertEquals("de", engine.dest)
        val frame = requireNotNull(model.frame)
        // The chosen server's scene must carry a w above 0.5 in the latest frame.
        assertTrue(frame.world.scenes.any { it.id == "de" && it.w > 0.5 })
        traffic.value = TrafficState.ALL_DEAD
        // 200 ms is expected to be enough for the engine to switch to NET_LOST.
        run(200)
        assertEquals(EimiEngine.App.NET_LOST, engine.app)
    }
}
