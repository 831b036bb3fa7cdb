/*
 * Checks the subscription states that ProfileSubscriptionCard shows: trial, active, grace and
 * ended. The card reads a snapshot state holding the SubscriptionInfo, each one built relative to
 * a single now. show swaps that state and steps the paused clock, so the new text is on screen
 * before it is checked.
 */
package ru.valvotra.vpn.ui.compose.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ProfileCardStatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = StandInBackend.startForApp()

    @After
    fun stop() = backend.stop()

    @Test
    fun activeTrialGraceAndEndedSubscriptionsShowTheirState() {
        val control = SubscriptionControlViewModel(StandInGraph(RuntimeEnvironment.getApplication(), backend).api)
        val now = Instant.now()
        // Builds an active subscription that started some days ago and ends some minutes from now;
        // a negative minutesLeft puts the expiry in the past.
        fun sub(plan: String, startedDaysAgo: Long, minutesLeft: Long) = SubscriptionInfo(
            status = "active", plan = plan,
            startedAt = now.minus(startedDaysAgo, ChronoUnit.DAYS).toString(),
            expiresAt = now.plus(minutesLeft, ChronoUnit.MINUTES).toString(),
        )
        // A trial counts its hours.
        var shown by mutableStateOf(sub("trial", 1, 48 * 60 + 30))
        // The card counts the hours left every minute for ever: the test clock is driven by hand.
        compose.mainClock.autoAdvance = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Column { ProfileSubscriptionCard(null, shown, false, null, false, null, control, {}, {}, {}, {}, {}) }
        }
        fun show(sub: SubscriptionInfo) {
            shown = sub
            // With the clock paused, the state change is pushed out by hand, and ten 100 ms frames
            // then give the card one second to recompose.
            Snapshot.sendApplyNotifications()
            repeat(10) { compose.mainClock.advanceTimeBy(100) }
        }

        // The first call reuses the initial value only to step the clock once.
        show(shown)
        compose.onNodeWithText("TRIAL").assertExists()
        compose.onNodeWithText("ПРОБНЫЙ ПЕРИОД").assertExists()
        // 48 h 30 min left is shown as whole hours: 48ч.
        compose.onNodeWithText("Осталось 48ч").assertExists()

        show(sub("month", 10, 20 * 24 * 60 + 30))
        compose.onNodeWithText("АКТИВЕН").assertExists()
        // 20 days 30 min left shows days instead.
        compose.onNodeWithText("Осталось 20 дн.").assertExists()

        // Under 72 hours left a paid plan is in grace: hours too.
        show(sub("month", 29, 30 * 60 + 30))
        compose.onNodeWithText("АКТИВЕН").assertExists()
        // 30 h 30 min left on a month plan shows 30ч.
        compose.onNodeWithText("Осталось 30ч").assertExists()

        // Ended, though the status still says active: the offer to subscribe.
        show(sub("month", 31, -60))
        compose.onNodeWithText("НЕАКТИВЕН").assertExists()
        compose.onNodeWithText("ОФОРМИТЬ").assertExists()
    }
}
