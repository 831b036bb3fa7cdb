/*
 * Covers how a support effect is chosen and played. SupportEffects.pick takes the delivered
 * effects and a store of shown ids, kept in memory or in preferences, and returns at most one
 * SupportEffectPlay. SupportEffectOverlay then plays that effect, reports its id through the
 * finish callback and drives the shared SupportFx.active flag.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.SupportEffectDto

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportEffectsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun picksTheNewestUnshownEffectOfAKnownKind() {
        // Id 9 counts as already shown.
        val shown = MemoryShownEffects().apply { add(listOf(9L)) }
        val delivered = listOf(
            SupportEffectDto(3, "cam_k1"), SupportEffectDto(9, "edge_kA"), SupportEffectDto(7, "fireworks"),
            SupportEffectDto(5, "edge_aB"), SupportEffectDto(-2, "cam_a1"),
        )
        // Of ids 3, 9, 7, 5 and -2, id 9 is shown and 7's kind is not expected to be known, so the
        // newest remaining is 5, above 3 and -2.
        assertEquals(SupportEffectPlay(5, "edge_aB"), SupportEffects.pick(delivered, shown))
    }

    @Test
    fun anEffectRememberedAsShownIsNotPickedAgain() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val delivered = listOf(SupportEffectDto(4, "cam_k2"))
        val shown = PrefsShownEffects(context)
        assertEquals(4L, SupportEffects.pick(delivered, shown)?.id)
        shown.add(listOf(4L))
        // A new PrefsShownEffects over the same context must see id 4 as shown, so the store
        // persists across instances.
        assertNull(SupportEffects.pick(delivered, PrefsShownEffects(context)))
    }

    @Test
    fun theOverlayPlaysWithHapticsAndATapClosesIt() {
        var finished: Long? = null
        var haptics = 0
        // Counts haptic calls so the test can tell whether the overlay fired any.
        val counting = object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { haptics++ }
        }
        // The effect's frame loop never idles, so the clock is advanced by hand.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalHapticFeedback provides counting) {
                SupportEffectOverlay(
                    SupportEffectPlay(11, "edge_kC"), { finished = it }, Modifier.fillMaxSize(),
                    calm = false, label = "support",
                )
            }
        }
        compose.waitForIdle()
        // After a second of play the effect must be active and vibrating but not yet finished.
        compose.mainClock.advanceTimeBy(1000)
        // While it plays the app hides its connection toast (it reads SupportFx.active).
        assertTrue(SupportFx.active)
        assertTrue(haptics > 0)
        assertNull(finished)
        compose.onNodeWithTag(SUPPORT_FX_TAG).performTouchInput { click(center) }
        // The tap closes it within 600 ms, reporting id 11 and clearing SupportFx.active.
        compose.mainClock.advanceTimeBy(600)
        assertEquals(11L, finished)
        assertFalse(SupportFx.active)
    }
}
