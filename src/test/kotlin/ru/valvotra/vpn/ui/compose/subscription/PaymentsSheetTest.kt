/*
 * Renders the payments sheet from a fixed PaymentsData: two saved methods, one succeeded payment
 * and auto-renew on. It checks the price line, the renewal timeline and the history block. A fixed
 * now and the UTC zone make the day.month labels independent of the machine's clock and time zone.
 * Every callback appends text to one list, so the assertions check which actions fired and in what
 * order. That includes an unlink that counts only after its confirm button arms.
 */
package ru.valvotra.vpn.ui.compose.subscription

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.PaymentRecord
import ru.valvotra.vpn.ui.compose.viewmodel.HistoryState
import ru.valvotra.vpn.ui.compose.viewmodel.MethodsState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class PaymentsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun autoRenewPrimaryUnlinkTimelineAndHistory() {
        val calls = mutableListOf<String>()
        // Method 1 is the primary card and is also passed as the current method. Method 2 has no
        // card details.
        val data = PaymentsData(
            MethodsState.Loaded(
                listOf(
                    PaymentMethod(1, "bank_card", "4242", isPrimary = true, cardType = "Visa"),
                    PaymentMethod(2, "sbp"),
                )
            ),
            HistoryState.Loaded(listOf(PaymentRecord(5, "month", 299.0, "succeeded", createdAt = "2026-12-01T10:00:00Z"))),
            PaymentMethodInfo(1, "bank_card", "4242", cardType = "Visa"),
            autoRenew = true, renewalPrice = 299, renewalPlan = "month", expiresAt = "2026-12-20T00:00:00Z",
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            PaymentsSheet(
                true, data,
                onToggleAutoRenew = { calls += "auto $it" },
                onMakePrimary = { calls += "primary $it" },
                onUnlink = { calls += "unlink $it" },
                onRetryMethods = {}, onRetryHistory = {}, onRenew = {}, onDismissErrors = {}, onDismiss = {},
                now = Instant.parse("2026-12-16T00:00:00Z"), canvasZone = ZoneOffset.UTC,
            )
        }
        // One second of clock time lets the sheet settle before any text is looked up.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("299 ₽ в месяц").assertExists()
        // The first attempt is three days before the end; a month plan moves the end to 19.01.
        compose.onNodeWithText("Спишем").assertExists()
        compose.onNodeWithText("17.12").assertExists()
        compose.onNodeWithText("19.01").assertExists()
        compose.onNodeWithTag("payments_history", useUnmergedTree = true).assertExists()

        // The auto-renew tap reports the flipped value, false, and the card 2 tap reports it as
        // the new primary.
        compose.onNodeWithTag("payments_autorenew", useUnmergedTree = true).performClick()
        compose.onNodeWithTag(PaymentsTags.card(2), useUnmergedTree = true).performClick()
        compose.mainClock.advanceTimeBy(1_000)

        // With auto-advance off, time moves only on advanceTimeBy. This lets the test click the
        // confirm button both before and after its arming delay.
        compose.mainClock.autoAdvance = false
        // A long press on card 1 opens the popup that holds the unlink action.
        compose.onNodeWithTag(PaymentsTags.card(1), useUnmergedTree = true).performTouchInput { longClick() }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithTag("payments_popup", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Отвязать").performClick()
        compose.mainClock.advanceTimeBy(100)
        // This click comes 100 ms after the button appears and is ignored, as the next assertion
        // shows.
        compose.onNodeWithText(UNLINK_CONFIRM_LABEL).performClick()
        assertEquals(listOf("auto false", "primary 2"), calls)
        compose.mainClock.advanceTimeBy(600)
        // After 600 ms more, the same button accepts the click and records the unlink of method 1.
        compose.onNodeWithText(UNLINK_CONFIRM_LABEL).performClick()
        assertEquals(listOf("auto false", "primary 2", "unlink 1"), calls)
    }
}
