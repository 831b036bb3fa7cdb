package ru.valvotra.vpn.ui.compose.subscription

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.SlotQuoteResponse
import ru.valvotra.vpn.ui.compose.viewmodel.QuoteState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SlotTopUpTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun addSeatsShowsReceiptAndPaysOnlyWithAQuote() {
        var target by mutableStateOf(4)
        var quote by mutableStateOf<QuoteState>(QuoteState.Loading)
        var paid = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column {
                SlotTopUpContent(
                    seatsNow = 3, max = 10, seatsUsed = 3, target = target, min = 4, quote = quote,
                    currentEndDate = "20.12.2026", locked = false, paymentOpened = false, payError = null,
                    onTargetChange = { target = it }, onPay = { paid++ },
                )
            }
        }
        compose.onNodeWithText("+").performClick()
        assertEquals(5, target)
        compose.onNodeWithText("считаем цену…").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("subscription_pay").performClick()
        assertEquals(0, paid)

        quote = QuoteState.Loaded(SlotQuoteResponse(3, 5, daysLeft = 10, billedDays = 10, amountRub = 150))
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodesWithText("150 ₽").assertCountEquals(2)
        compose.onNodeWithText("за оставшиеся 10 дней").assertExists()
        compose.onNodeWithTag("subscription_pay").performClick()
        assertEquals(1, paid)

        quote = QuoteState.Failed("нет связи")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Не удалось узнать цену доплаты").assertExists()
    }

    @Test
    fun seatActionIsOfferedOnlyBelowTheCeiling() {
        var seats by mutableStateOf(SeatsView(listOf(Seat.Own), used = 1, limit = 3, ceiling = 3))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Column { SeatsBlock(seats) } }
        compose.onNodeWithText("Добавить место").assertDoesNotExist()
        seats = SeatsView(listOf(Seat.Own), used = 1, limit = 2, ceiling = 3)
        compose.waitForIdle()
        compose.onNodeWithText("Добавить место").assertExists()
        seats = SeatsView(listOf(Seat.Own), used = 3, limit = 2, ceiling = 3)
        compose.waitForIdle()
        compose.onNodeWithText("Оплатить занятые места").assertExists()
    }
}
