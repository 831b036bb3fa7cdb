package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SuccessPaymentModalTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Time moves in short steps with the main looper run between them, so the effects that wait
    // on state changes get their turn.
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) { compose.mainClock.advanceTimeBy(100); compose.waitForIdle() }

    @Test
    fun receiptSeatsAndCouponShowAndTheWindowClosesOnDoneBackAndByItself() {
        val window = SuccessWindowState()
        var dismissed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The window counts down on every frame, so time only moves when the test says.
        compose.mainClock.autoAdvance = false
        activity.setContent { SuccessPaymentModal(window, onDismiss = { dismissed++; window.dismiss() }) }

        window.celebrate(SuccessModalData.Payment("1 месяц", 3, 299, "16.01.2027"))
        advance(1_000)
        compose.onNodeWithText("1 месяц").assertExists()
        compose.onNodeWithText("299 ₽").assertExists()
        compose.onNodeWithText("Готово").performClick()
        advance(100)
        assertNull(window.data)

        window.celebrate(SuccessModalData.SeatsAdded(2, 4, 150, "16.01.2027"))
        advance(4_000)
        compose.onNodeWithTag(SuccessTags.SEATS_DRUM, useUnmergedTree = true).assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        advance(100)
        assertNull(window.data)

        window.celebrate(SuccessModalData.PromoCode("Промо", 7, "16.01.2027", null))
        advance(5_000)
        compose.onNodeWithText(giftDays(7)).assertExists()
        assertNotNull(window.data)
        // The printout lands at 4.3 s, then the 6 s countdown runs out.
        advance(6_000)
        assertNull(window.data)
        assertEquals(3, dismissed)
    }
}
