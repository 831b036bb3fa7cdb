/*
 * Covers payments through the app's API and the backend. A created payment stays unpaid until the
 * backend marks it paid, and a lost answer to create still leaves a single payment. PlansViewModel
 * carries the flow on the main looper and keeps the paid success until it is shown and settled.
 * MmkvChargeMarkerStore holds a quick-pay ban for CHARGE_MARKER_TTL_MS. idleUntil drives the view
 * model's looper while network threads answer.
 */
package ru.valvotra.vpn.pay

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import java.time.Duration
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.data.repository.CHARGE_MARKER_TTL_MS
import ru.valvotra.vpn.data.repository.ChargeMarker
import ru.valvotra.vpn.data.repository.MarkerRead
import ru.valvotra.vpn.data.repository.MmkvChargeMarkerStore
import ru.valvotra.vpn.data.repository.MmkvPaymentTrailStore
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.di.OfflineModule
import ru.valvotra.vpn.data.repository.banAlive
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseTest {
    private val backend = StandInBackend.startForApp()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun paymentGivesABankLinkAndStaysUnpaidUntilMarkedPaid() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }
        val created = graph.api.createPayment("month", 2)
        assertTrue(created.confirmationUrl!!.startsWith("http"))
        val id = created.paymentId!!
        assertFalse(graph.api.paymentStatus(id).paid)
        // Polling twice shows the status does not turn paid on its own.
        assertFalse(graph.api.paymentStatus(id).paid)

        // Marking paid with a card leaves that card as the single saved payment method read below.
        backend.markPaid(id, card = "4242")
        val paid = graph.api.paymentStatus(id)
        assertTrue(paid.paid)
        assertNotNull(paid.subscription?.expiresAt)
        assertEquals("active", graph.api.me().subscription?.status)

        // Quick pay with the saved card is billed too, and stays unpaid.
        val card = graph.api.paymentMethods().methods.single()
        val quick = graph.api.quickPay("month", 2, card.id)
        assertFalse(quick.paid)
        assertFalse(graph.api.paymentStatus(quick.paymentId!!).paid)
    }

    @Test
    fun aPaymentWhoseAnswerWasLostIsSettledByItsKeyNotChargedTwice() = runBlocking {
        val graph = StandInGraph(app, backend, roads = true).apply { signIn() }
        // The backend drops its answer to the next create call, so the client never sees the first
        // response.
        backend.dropNextAnswer("/api/web/payment/create")
        val created = graph.api.createPayment("month", 1)
        assertEquals(1, backend.answersDropped())
        // The backend holds one payment, the one the client finally got, so the repeat did not
        // create a second.
        assertEquals(listOf(created.paymentId), backend.paymentIds())
    }

    @Test
    fun thePlansScreenShowsThePaidSuccessOnce() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }
        // The view model gets the real API, an empty saved state, the plans cache, and the MMKV
        // marker and trail stores.
        val vm = PlansViewModel(
            graph.api, SavedStateHandle(),
            OfflineModule.providePlansCache(OfflineModule.providePlansCachePersistence(), NetworkModule.provideJson()),
            MmkvChargeMarkerStore(), MmkvPaymentTrailStore(),
        )
        vm.loadPlans()
        idleUntil { vm.plans.value.isNotEmpty() }
        vm.selectPlan("month")
        val results = mutableListOf<String>()
        // The callback fires once with the confirmation URL and later again with "PAID".
        vm.createPayment { results += it.getOrThrow() }
        idleUntil { results.isNotEmpty() }
        assertTrue(results.single().startsWith("http"))
        val id = vm.pendingPaymentId.value!!

        // Polling sees an unpaid bill until the test marks it paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(vm.successDebt.value)
        backend.markPaid(id)
        idleUntil { results.size == 2 }
        assertEquals("PAID", results[1])
        // The success stays pending for this payment until it is shown and settled.
        assertEquals(id, vm.successDebt.value?.paymentId)

        vm.successShown(id)
        vm.settlePaid(id)
        assertNull(vm.successDebt.value)
    }

    /** Runs the main looper (the view model's scope) until [done], the network answering meanwhile. */
    private fun idleUntil(done: () -> Boolean) {
        // A wall-clock limit of 15 seconds; check fails the test with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the looper clock so delayed polls fire; the sleep gives network threads
            // time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun quickPayMarkerBansForFifteenMinutesAndNoLonger() {
        MMKV.initialize(app)
        val store = MmkvChargeMarkerStore()
        val t0 = 1_000_000L
        // No marker, no ban.
        assertFalse(store.banAlive(t0))
        store.write(ChargeMarker(t0, "month", 2, 7))
        // A marker written at t0 bans up to t0 + TTL - 1.
        assertTrue(store.banAlive(t0 + CHARGE_MARKER_TTL_MS - 1))
        // A clock that went back restarts the window at the new now.
        assertTrue(store.banAlive(t0 - 60_000))
        // With now at t0 - 60000, the ban holds up to t0 - 60000 + TTL - 1 and is gone at t0 -
        // 60000 + TTL.
        assertTrue(store.banAlive(t0 - 60_000 + CHARGE_MARKER_TTL_MS - 1))
        assertFalse(store.banAlive(t0 - 60_000 + CHARGE_MARKER_TTL_MS))
        // Once the window has run out, the marker reads as Absent.
        assertEquals(MarkerRead.Absent, store.read())

        // A marker that cannot be read keeps the ban, and it runs out like a fresh one.
        MMKV.mmkvWithID("CHARGE_MARKER", MMKV.MULTI_PROCESS_MODE).encode("quick_pay_in_flight", "broken")
        assertTrue(store.banAlive(t0))
        // The broken value still reads as Present, not Absent.
        assertTrue(store.read() is MarkerRead.Present)
        // Its ban ends at t0 + TTL, as if the marker had been written at t0.
        assertFalse(store.banAlive(t0 + CHARGE_MARKER_TTL_MS))
    }
}
