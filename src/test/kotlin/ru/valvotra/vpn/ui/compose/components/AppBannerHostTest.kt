/*
 * Tests AppBannerHost with real MMKV-backed banner state. The host is given its configs, trigger
 * counter and important-shown flag as Compose state, so the test can change them between clock
 * steps and read the result both on screen and in MmkvBannerStateStore. In one run, the test
 * checks three things in order: an important banner shows on open and is swiped away; a promo
 * waits for a trigger and is tapped; and a second promo is dismissed for good.
 */
package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.tencent.mmkv.MMKV
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.promo.BannerType
import ru.valvotra.vpn.promo.MmkvBannerStateStore
import ru.valvotra.vpn.promo.WindowMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AppBannerHostTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Builds one enabled banner with generous limits, five shows per day and per window, so those
     * limits never hide a banner here; id and campaignId both go into the store keys, as in
     * banner_1_c1_….
     */
    private fun banner(id: Int, type: BannerType) = BannerConfig(
        id = id, type = type, enabled = true, title = "Баннер $id", subtitle = "Подробнее", buttonText = "Открыть",
        url = "https://vpn.example/b$id", windowMode = WindowMode.ALWAYS, daysBefore = 0, daysAfter = 0,
        dateFrom = null, dateTo = null, maxPerDay = 5, maxPerWindow = 5, allowNeverAsk = true,
        campaignId = "c$id", priority = 1, updatedAt = "",
    )

    // Time moves in short steps with the main looper run between them, so the effects that wait
    // on state changes get their turn.
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) { rule.mainClock.advanceTimeBy(100); rule.waitForIdle() }

    @Test
    fun importantOnOpenPromoAfterTriggerAndTapSwipeNeverAreStored() {
        // The test runs under a plain Application, so MMKV is set up here before the store is made
        // and before the host reads or writes any counter.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val store = MmkvBannerStateStore()
        // The host's inputs are held as snapshot state, so assigning them later in the test
        // recomposes AppBannerHost with the new values.
        var configs by mutableStateOf(listOf(banner(1, BannerType.IMPORTANT)))
        var trigger by mutableIntStateOf(0)
        var importantShown by mutableStateOf(false)
        val opened = mutableListOf<String>()
        // Delays and exit animations move only when advance() steps the clock, which keeps the 3 s
        // promo delay measurable.
        rule.mainClock.autoAdvance = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Box(Modifier.fillMaxSize()) {
                AppBannerHost(configs, trigger, importantShown, { importantShown = true }, false, { opened += it })
            }
        }
        advance(1_000)
        // A swipe up on the important banner is the dismissal under test; it should record a
        // snooze for today and not a tap.
        rule.onNodeWithText("Баннер 1").assertExists().performTouchInput { swipeUp() }
        // The exit animation plays before the banner is dropped.
        advance(2_000)
        rule.onNodeWithText("Баннер 1").assertDoesNotExist()
        // The snooze is stored as an epoch day, so today's LocalDate.toEpochDay() must match
        // exactly.
        assertEquals(LocalDate.now().toEpochDay(), store.getLong("banner_1_c1_snoozed_day", 0))
        assertEquals(1, store.getInt("banner_1_c1_shown_total", 0))

        // A promo comes only after its trigger (and its 3 s delay), never on open.
        importantShown = false
        // The important flag is reset above, and two promos with priorities 1 and 0 replace the
        // important banner; banner 2 is expected to show first.
        configs = listOf(banner(2, BannerType.PROMO), banner(3, BannerType.PROMO).copy(priority = 0))
        advance(1_000)
        // A second with no trigger change must show no promo, even though both promos are enabled.
        rule.onNodeWithText("Баннер 2").assertDoesNotExist()
        trigger = 1
        // 3,500 ms is 35 steps of 100 ms, which covers the 3 s delay and the banner sliding in.
        advance(3_500)
        rule.onNodeWithText("Баннер 2").performClick()
        advance(1_000)
        assertEquals(listOf("https://vpn.example/b2"), opened)
        assertEquals(1, store.getInt("banner_2_c2_tap_count", 0))
        // One tap both opens the URL and silences the banner, leaving it at a tap count of 1.
        assertTrue(store.getBool("banner_2_c2_tap_silenced", false))

        // With banner 2 silenced, the next trigger brings banner 3, whose "never ask" button is
        // then pressed.
        trigger = 2
        advance(3_500)
        rule.onNodeWithText("Больше не показывать").performClick()
        advance(1_000)
        assertTrue(store.getBool("banner_3_c3_never", false))
    }
}
