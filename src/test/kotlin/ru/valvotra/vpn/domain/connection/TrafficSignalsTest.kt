/*
 * Tests TrafficGuard's judgement of a running tunnel and ServerSwitcher's handling of a picked
 * server that has no body. A scripted Phone and TrafficProbe answer for the device. bodies lists
 * the servers, dead ones fail the tunnel probe, running tracks the current server, and each rotate
 * records the code and switches to it. The guard reads core state from the shared CoreCycles flow
 * and stall pulses from TrafficSignals, so each test sets the core up or down itself before
 * verifying.
 */
package ru.valvotra.vpn.domain.connection

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficSignalsTest {
    /** Servers and their bodies; [dead] ones carry no traffic through the tunnel. */
    private val bodies = linkedMapOf("NL-1" to "vless://a", "NL-2" to "vless://b", "DE-1" to "vless://c")
    private val dead = mutableSetOf<String>()
    private var running = "NL-1"
    private var internet = true
    /**
     * Fixed at 0, so every rotate is asked with the same expected generation.
     */
    private val generation = 0L
    private val rotations = mutableListOf<String>()
    private var turnedOff = false
    private val bad = BadServers(object : BadServerCell {
        var raw: String? = null
        override fun read() = raw
        override fun write(value: String) { raw = value }
    }, { 0L })

    private val phone = object : TrafficGuard.Phone {
        override fun vpnOn() = !turnedOff
        override fun network() = "wifi"
        override fun coreState(): StateFlow<CoreCycles.Core> = CoreCycles.core
        override fun generation() = generation
        override fun running() = TrafficGuard.Server(running, bodies[running])
        override suspend fun internet() = internet
        override fun portal() = false
        override suspend fun rotate(code: String, body: String, expectGen: Long): ServerSwitcher.Outcome {
            rotations += code
            running = code
            return ServerSwitcher.Outcome.SWITCHED
        }
        // Candidates keep the insertion order of bodies minus the bad ones, so rotation goes NL-2
        // and then DE-1.
        override fun candidates(bad: Set<String>) =
            bodies.filterKeys { it !in bad }.map { TrafficGuard.Candidate(it.key, it.value) }
        // No home server is offered, which leaves rotation to the candidates alone.
        override fun home(bad: Set<String>): TrafficGuard.Candidate? = null
        override fun turnOff() { turnedOff = true }
    }

    /** The tunnel answers for a live server only; the neutral host is not asked to help. */
    private val probe = object : TrafficProbe {
        override suspend fun ours() = running !in dead
        // With the neutral probe always failing, only the phone's internet() answer separates a
        // dead server from a dead network.
        override suspend fun neutral() = false
    }

    private val guard = TrafficGuard(phone, probe, bad, { 0L })

    /** As the repository joins them: every stall pulse from the tunnel triggers a quiet check. */
    private fun TestScope.listenToStalls(): Job =
        launch { TrafficSignals.stalls.collect { guard.verify(false, false) } }.also { runCurrent() }

    @Test
    fun shownStateFollowsTheCoreTheTunnelAndTheDirectProbe() = runTest {
        val listening = listenToStalls()
        // The core is down: nothing is judged, the state stays "checking".
        CoreCycles.down()
        guard.verify(true)
        assertEquals(TrafficState.CHECKING, guard.state.value)

        CoreCycles.up()
        guard.verify(true)
        assertEquals(TrafficState.OK, guard.state.value)

        // A stall on a dead server while the network itself works: it is marked bad and left.
        dead += "NL-1"
        TrafficSignals.stall()
        advanceUntilIdle()
        // NL-1 fails while internet is true, so it is marked bad and the guard rotates to the
        // first remaining candidate.
        assertEquals(listOf("NL-2"), rotations)
        assertEquals(setOf("NL-1"), bad.active())
        assertEquals("NL-2", guard.rotatingTo.value)
        assertEquals(TrafficState.OK, guard.state.value)

        // No internet even without the VPN: the server is not blamed, the phone is offline.
        dead += "NL-2"
        internet = false
        guard.verify(true)
        // NL-2 is dead too, but internet() is false, so no new mark is added and the state reads
        // OFFLINE.
        assertEquals(TrafficState.OFFLINE, guard.state.value)
        assertEquals(setOf("NL-1"), bad.active())
        listening.cancel()
    }

    @Test
    fun everyServerDeadTurnsTheVpnOff() = runTest {
        CoreCycles.up()
        dead += bodies.keys
        guard.verify(true)
        // The guard tries the other candidates in order, finds both dead, then calls turnOff.
        assertEquals(listOf("NL-2", "DE-1"), rotations)
        assertTrue(turnedOff)
        assertEquals(TrafficState.ALL_DEAD, guard.state.value)
    }

    @Test
    fun aPickedServerWhoseBodyNeverCameIsLeftForARotationThatIsMarkedAway() = runTest {
        val switcher = ServerSwitcher(object : ServerSwitcher.Phone {
            override fun bodyOf(choice: String) = bodies[choice]
            override suspend fun switchCore(body: String, choice: String) = true
            override fun tellServer(choice: String) {}
            override fun vpnOn() = true
        }, this, { currentTime }, waitMs = 1_000)
        switcher.started("NL-1", "vless://a", synth = false)
        assertEquals(ServerSwitcher.Outcome.WAITING, switcher.select("FI-1"))
        advanceTimeBy(1_001)
        assertEquals("FI-1", switcher.noAnswer.value)
        assertEquals(ServerSwitcher.Outcome.SWITCHED, switcher.rotate("DE-1", "vless://c", switcher.generation()))
        // A rotation after the unanswered pick records both the wanted server and the one used
        // instead.
        assertEquals(ServerSwitcher.Away("FI-1", "DE-1"), switcher.away.value)
    }

    @Test
    fun subscriptionEndLine() = runTest {
        // A line comes back only when the saved state says expired and the check lambda answers
        // false.
        assertNull(TrafficWords.deadEndLine(savedExpired = false) { false })
        assertNull(TrafficWords.deadEndLine(savedExpired = true) { true })
        assertEquals(TrafficWords.ENDED, TrafficWords.deadEndLine(savedExpired = true) { false })
    }
}
