/*
 * Checks that the trial-expired sheet is composed only while trialExpiredVisible allows it for the
 * current subscription, and that its payment button reaches the upgrade callback. The subscription
 * is a snapshot state read inside setContent, so each reassignment recomposes, and one composition
 * can be walked from running to expired to null.
 */
package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.subscription.trialExpiredVisible

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class TrialExpiredModalTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun sheetShowsOnlyWhileInactiveAndItsButtonLeadsToPayment() {
        val future = Instant.now().plus(3, ChronoUnit.DAYS).toString()
        // Expiry is three days ahead, so the sheet must be absent at first.
        var subscription by mutableStateOf<SubscriptionInfo?>(SubscriptionInfo(status = "active", plan = "trial", expiresAt = future))
        var payments = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            if (trialExpiredVisible(requested = true, allowed = true, subscription = subscription)) {
                ValvotraTrialExpiredModal(
                    onCloseClick = {},
                    onUpgradeClick = { payments++ },
                    proStatus = "200 ₽",
                    strikethroughText = "300 ₽",
                )
            }
        }
        rule.onNodeWithText("Время вышло").assertDoesNotExist()

        // Expired a minute ago while the status still reads active: the expiry time alone is
        // expected to bring the sheet up.
        subscription = SubscriptionInfo(status = "active", plan = "trial", expiresAt = Instant.now().minusSeconds(60).toString())
        rule.onNodeWithText("Время вышло").assertIsDisplayed()
        // The price and the struck-through price are expected in one text node, joined by a space.
        rule.onNodeWithText("200 ₽ 300 ₽").assertIsDisplayed()
        rule.onNodeWithText("ПЕРЕЙТИ К ОПЛАТЕ").performClick()
        assertEquals(1, payments)

        // Losing the subscription afterwards must not hide a sheet that is already showing.
        subscription = null
        rule.onNodeWithText("Время вышло").assertIsDisplayed()
    }
}
