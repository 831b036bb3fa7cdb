/*
 * Exercises account actions through full data graphs against one backend preloaded with the
 * WELCOME30 code worth 30 days. The first test activates a code through the view-model helper and
 * expects the subscription to turn active, while a bad code fails with the server's own message.
 * The second test signs in an owner and a guest and shares the owner's subscription. It then adds
 * a program and a gift and walks the seat list through unlink, restore, hide and gift revocation,
 * checking counts after each step.
 */
package ru.valvotra.vpn.data.repository

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.activateCodeRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountJobsTest {
    private val backend = StandInBackend.startForApp().apply { addPromoCode("WELCOME30", 30) }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun goodCodeOpensTheSubscriptionAndABadOneShowsTheServersWords() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }

        // The lower-case entry still finds the code that was added in upper case.
        val good = activateCodeRequest(graph.api, "welcome30") { graph.deviceId }.getOrThrow()
        assertEquals(30, good.promo?.days)
        assertEquals("active", graph.api.me().subscription?.status)

        val bad = activateCodeRequest(graph.api, "nope") { graph.deviceId }
        assertEquals("Код не найден", bad.exceptionOrNull()?.message)
    }

    @Test
    fun devicesAndSeatsAreListedUnlinkedHiddenRestoredAndGiftsRevoked() = runBlocking {
        val owner = StandInGraph(app, backend, "owner").apply { signIn() }
        owner.api.activateCode("WELCOME30", "owner")
        val guest = StandInGraph(app, backend, "guest").apply { signIn() }
        guest.api.activateCode(owner.api.shareCode().shareCode!!, "guest")
        assertTrue(guest.api.me().subscription!!.isShared)
        val program = backend.addProgram("owner", "Desktop")
        val gift = backend.addGift("owner", 7)

        // The owner's phone, the guest, the program and the gift each take a seat; the gift can be revoked.
        val seats = owner.api.shareCode()
        assertEquals(4, seats.devicesUsed)
        // The gift's row is the one of kind stack, and its remaining seconds must be above zero.
        assertTrue(seats.sharedDevices.single { it.kind == "stack" }.giftLeftSeconds!! > 0)
        val link = seats.sharedDevices.single { it.kind == "link" }
        // Unlinking the guest's link row drops the count from 4 to 3 and ends the guest's shared
        // subscription.
        assertEquals(3, owner.api.unlinkDevice(link.unlinkId!!).devicesCount)
        assertFalse(guest.api.me().subscription!!.isShared)

        // An unlinked program stays as an unlinked row, which can be restored, or hidden for good.
        assertEquals(2, owner.api.unlinkProgram(program).devicesCount)
        // After unlinking, the program leaves the seat rows and shows up in unlinkedPrograms, and
        // restore moves it back.
        assertEquals(listOf(program), owner.api.shareCode().unlinkedPrograms.map { it.programId })
        owner.api.restoreProgram(program)
        assertEquals(listOf(program), owner.api.shareCode().sharedDevices.mapNotNull { it.programId })
        owner.api.unlinkProgram(program)
        owner.api.hideProgram(program)
        assertTrue(owner.api.shareCode().let { it.unlinkedPrograms + it.sharedDevices }.none { it.programId == program })

        // The first revoke reports not already revoked, and a repeat reports already.
        assertFalse(owner.api.revokeGift(gift, 0).already)
        assertTrue(owner.api.revokeGift(gift, 0).already)
    }
}
