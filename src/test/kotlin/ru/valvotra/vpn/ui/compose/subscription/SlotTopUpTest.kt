/*
 * Covers adding paid seats in three tests. The first drives the SlotTopUpContent price step with
 * quote states fed by hand. The second checks when SeatsBlock offers adding seats or paying for
 * seats already taken. The third runs a full flow against a backend through SlotTopUpViewModel,
 * which owns the target, minimum and quote that the composable collects as state. Its pay action
 * flips a local flag to show SlotConfirmStep, which then opens a bank URL.
 */
package ru.valvotra.vpn.ui.compose.subscription

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.data.model.SlotQuoteResponse
import ru.valvotra.vpn.data.repository.MmkvChargeMarkerStore
import ru.valvotra.vpn.data.repository.MmkvPaymentTrailStore
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.QuoteState
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SlotTopUpTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun addSeatsShowsReceiptAndPaysOnlyWithAQuote() {
        // target starts at the minimum, 4, and "+" raises it through onTargetChange to 5.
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
        // While the quote is loading, a placeholder replaces the price and pay does nothing, so
        // paid stays 0.
        compose.onNodeWithText("считаем цену…").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("subscription_pay").performClick()
        assertEquals(0, paid)

        // A loaded quote from 3 to 5 seats over 10 days costs 150. The amount appears twice, and
        // pay now calls onPay once.
        quote = QuoteState.Loaded(SlotQuoteResponse(3, 5, daysLeft = 10, billedDays = 10, amountRub = 150))
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodesWithText("150 ₽").assertCountEquals(2)
        compose.onNodeWithText("за оставшиеся 10 дней").assertExists()
        compose.onNodeWithTag("subscription_pay").performClick()
        assertEquals(1, paid)

        // A failed quote replaces the price with an error line.
        quote = QuoteState.Failed("нет связи")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Не удалось узнать цену доплаты").assertExists()
    }

    @Test
    fun seatActionIsOfferedOnlyBelowTheCeiling() {
        // limit equals ceiling 3, so no add-seat action is offered.
        var seats by mutableStateOf(SeatsView(listOf(Seat.Own), used = 1, limit = 3, ceiling = 3))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Column { SeatsBlock(seats) } }
        compose.onNodeWithText("Добавить место").assertDoesNotExist()
        // A limit of 2 below the ceiling of 3 offers adding a seat. With used 3 above limit 2, the
        // action becomes paying for the seats already taken.
        seats = SeatsView(listOf(Seat.Own), used = 1, limit = 2, ceiling = 3)
        compose.waitForIdle()
        compose.onNodeWithText("Добавить место").assertExists()
        seats = SeatsView(listOf(Seat.Own), used = 3, limit = 2, ceiling = 3)
        compose.waitForIdle()
        compose.onNodeWithText("Оплатить занятые места").assertExists()
    }

    @Test
    fun addedSeatsAreConfirmedAndPaidThroughTheBankAndStayUnpaid() {
        val backend = StandInBackend.startForApp()
        try {
            val graph = StandInGraph(RuntimeEnvironment.getApplication(), backend).apply { runBlocking { signIn() } }
            // A paid month (no card saved), so the added seats cost something for the days left.
            runBlocking { backend.markPaid(graph.api.createPayment("month", 1).paymentId!!) }
            val vm = SlotTopUpViewModel(graph.api, SavedStateHandle(), MmkvChargeMarkerStore(), MmkvPaymentTrailStore())
            // After one "+" the target is 7, so opening with limit 5 sets it to 6, one above the
            // limit.
            vm.open(SeatsView(listOf(Seat.Own), used = 1, limit = 5, ceiling = 10))
            var confirm by mutableStateOf(false)
            val urls = mutableListOf<String>()
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent {
                val target by vm.target.collectAsState()
                val min by vm.minTarget.collectAsState()
                val quote by vm.quote.collectAsState()
                Column {
                    if (!confirm) {
                        SlotTopUpContent(
                            seatsNow = 5, max = 10, seatsUsed = 1, target = target, min = min, quote = quote,
                            currentEndDate = null, locked = false, paymentOpened = false, payError = null,
                            onTargetChange = vm::setTarget, onPay = { confirm = true },
                        )
                    } else {
                        SlotConfirmStep(
                            vm, open = true, taken = 5, total = 1, plan = "month", seatName = "",
                            savedMethods = emptyList(), quickEnabled = true, primaryId = null,
                            onOpenUrl = { urls += it }, onShowLicense = {}, onShowPrivacy = {},
                        )
                    }
                }
            }
            compose.onNodeWithText("+").performClick()
            assertEquals(7, vm.target.value)
            // Quotes arrive from the network. The loop waits for the one for 7 seats, because an
            // answer for 6 could come first.
            until { (vm.quote.value as? QuoteState.Loaded)?.quote?.devicesTo == 7 }
            val amount = (vm.quote.value as QuoteState.Loaded).quote.amountRub
            // A paid month still has days left, so the added seats must cost more than zero.
            assertTrue(amount > 0)
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithTag("subscription_pay").performClick()
            assertTrue(confirm)

            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("ОПЛАТИТЬ", useUnmergedTree = true).performClick()
            until { urls.isNotEmpty() }
            val id = backend.paymentIds().last()
            // The opened URL is the backend's confirm page for the newest payment id.
            assertEquals("${backend.baseUrl}/pay/confirm/$id", urls.single())

            // Nobody pays the bank bill: the polls see it unpaid and no seats are reported paid.
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); Thread.sleep(50) }
            assertFalse(runBlocking { graph.api.paymentStatus(id) }.paid)
            // seatsPaid stays null, and the button label shows that payment is open.
            assertNull(vm.seatsPaid.value)
            compose.onNodeWithText("ОПЛАТА ОТКРЫТА", useUnmergedTree = true).assertExists()
        } finally {
            // finally stops the backend even when an assertion fails.
            backend.stop()
        }
    }

    /** Lets the main looper's clock run until [done] holds (network answers arrive meanwhile). */
    private fun until(done: () -> Boolean) {
        // The deadline is real time. Each round idles the looper 500 ms of virtual time, then
        // sleeps 10 ms so network threads can post their answers.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
    }
}
