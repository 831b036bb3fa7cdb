/*
 * Runs the renew and confirm payment sheets against a backend started for each test and a
 * signed-in graph, driving a real PlansViewModel. The first test picks a plan and a device count
 * on the renew step and moves to the confirm step. It pays through a bank URL and, since the bill
 * stays unpaid, ends at the manual payment check. The second test saves a card through a first
 * paid bill, pays with that card directly, and checks how an unconfirmed answer reaches the
 * callbacks. Answers arrive off the main thread, so the until helper runs the main looper until a
 * condition holds.
 */
package ru.valvotra.vpn.ui.compose.sheets

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.valvotra.vpn.data.repository.MmkvChargeMarkerStore
import ru.valvotra.vpn.data.repository.MmkvPaymentTrailStore
import ru.valvotra.vpn.data.repository.NoPlansCache
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.RenewDefaults
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class RenewConfirmSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = StandInBackend.startForApp()

    @After
    fun stop() = backend.stop()

    /** Lets the main looper's clock run until [done] holds (network answers arrive meanwhile). */
    private fun until(done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time. Each round idles the looper for two
        // seconds of virtual time, then sleeps 10 ms of real time so other threads can post
        // results. A lagging answer ends the loop with an IllegalStateException "timed out" after
        // 20 real seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(10)
        }
    }

    @Test
    fun planAndDevicesThenReceiptBankRedirectAndCheckStaysUnpaid() {
        // signIn runs to completion first, so the API has a session before the view model asks for
        // plans.
        val graph = StandInGraph(RuntimeEnvironment.getApplication(), backend).apply { runBlocking { signIn() } }
        val vm = PlansViewModel(graph.api, SavedStateHandle(), NoPlansCache, MmkvChargeMarkerStore(), MmkvPaymentTrailStore())
        // The view model is seeded with plan "year" and one device, so the clicks below must
        // change both: the plan to "quarter" and the count from 1 to 2.
        vm.prepareRenew(RenewDefaults(planId = "year", devices = 1, minDevices = 1))
        // The flag switches the Column between the renew step and the confirm step. The renew
        // step's pay action sets it to true.
        var confirm by mutableStateOf(false)
        val urls = mutableListOf<String>()
        val words = mutableListOf<MoneyWord>()
        var paid = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (!confirm) {
                    RenewSheetContent(vm, true) { confirm = true }
                } else {
                    // The fourth argument collects opened URLs, the fifth counts paid results and
                    // the sixth collects MoneyWord messages. The other lambdas do nothing and the
                    // last three arguments are null.
                    ConfirmSheetContent(
                        vm, true, { confirm = false }, { urls += it }, { paid++ }, { words += it },
                        {}, {}, {}, null, null, null,
                    )
                }
            }
        }
        // Plan chips exist only after the plans request answers; clicking earlier would find no "3
        // мес" node.
        until { vm.plans.value.isNotEmpty() }
        compose.onNodeWithText("3 мес").performClick()
        compose.onNodeWithText("+").performClick()
        // Both choices are checked on the view model, not only on screen.
        assertEquals("quarter", vm.selectedPlanId.value)
        assertEquals(2, vm.deviceCount.value)
        compose.onNodeWithTag("subscription_pay").performClick()
        assertTrue(confirm)

        // The receipt shows the chosen term and marks this as a new subscription.
        compose.onNodeWithTag("subscription_receipt").assertExists()
        compose.onNodeWithText("за 3 месяца").assertExists()
        compose.onNodeWithText("новая подписка").assertExists()
        // A second of clock time passes before the pay button is clicked, as in the other payment
        // tests here.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("ОПЛАТИТЬ").performClick()
        until { urls.isNotEmpty() }
        // A bank payment hands exactly one http(s) URL to the open-URL callback.
        assertTrue(urls.single().startsWith("http"))

        // Nobody pays the bill: the wait ends unconfirmed and offers the manual check.
        until { vm.showCheckPayment.value }
        // showCheckPayment turns true once the wait ends without a paid status. The manual check
        // then reports a MoneyWord, and the paid counter stays at zero.
        compose.onNodeWithText("Проверить оплату").performClick()
        until { words.isNotEmpty() }
        assertEquals(0, paid)
    }

    @Test
    fun quickPayWithTheSavedCardChargesWithoutABankAndAnUnconfirmedAnswerReachesTheCallbacks() {
        val graph = StandInGraph(RuntimeEnvironment.getApplication(), backend).apply { runBlocking { signIn() } }
        // A first bill paid by card saves that card as the payment method.
        runBlocking { backend.markPaid(graph.api.createPayment("month", 1).paymentId!!, card = "4242") }
        val vm = PlansViewModel(graph.api, SavedStateHandle(), NoPlansCache, MmkvChargeMarkerStore(), MmkvPaymentTrailStore())
        vm.prepareRenew(RenewDefaults(planId = "month", devices = 1, minDevices = 1))
        val urls = mutableListOf<String>()
        val words = mutableListOf<MoneyWord>()
        var paid = 0
        // This counts calls to the seventh callback, which the unconfirmed answer must reach
        // exactly once.
        var unknown = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ConfirmSheetContent(
                    vm, true, {}, { urls += it }, { paid++ }, { words += it },
                    { unknown++ }, {}, {}, null, null, null,
                )
            }
        }
        // The saved card is offered and chosen by default.
        until { vm.plans.value.isNotEmpty() && vm.paymentMethodsKnown.value }
        // waitUntil polls for up to 10 s until a default method is chosen, since the selection can
        // land after the methods list is known.
        compose.waitUntil(10_000) { vm.selectedPaymentMethod.value != null }
        assertEquals("4242", vm.selectedPaymentMethod.value?.last4)
        // The label counts one saved method and three new ones.
        compose.onNodeWithText("1 сохранённый · 3 новых").assertExists()
        // This is the payment count before paying, so the check below proves exactly one new
        // charge.
        val before = backend.paymentIds().size
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("ОПЛАТИТЬ").performClick()
        until { words.isNotEmpty() }

        // One charge reached the server, with no bank page; it answers "not paid" without a
        // reason, which the app reads as an outcome it cannot confirm.
        assertEquals(before + 1, backend.paymentIds().size)
        // The server is asked directly about the newest payment. It reports unpaid, and no URL was
        // opened, so the charge went through without a bank page.
        assertFalse(runBlocking { graph.api.paymentStatus(backend.paymentIds().last()) }.paid)
        assertTrue(urls.isEmpty())
        assertEquals(0, paid)
        assertEquals(1, unknown)
        // The message must start with the warning not to pay again, and it lingers.
        assertTrue(words.single().text.startsWith("Не удалось подтвердить оплату. Не платите ещё раз."))
        assertTrue(words.single().lingers)
        // After an unconfirmed quick charge, quick pay is no longer offered.
        assertFalse(vm.quickPayAvailable.value)
    }
}
