package ru.valvotra.vpn.domain.connection

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.DataStallGate.RecoveryAction
import ru.valvotra.vpn.domain.localproxy.LocalSocksCredentials
import ru.valvotra.vpn.service.DataStallWatchdog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StallHealingTest {
    private var tx = 0L
    private var rx = 0L
    private var flowing = false
    private val actions = mutableListOf<RecoveryAction>()

    private fun watchdog(rotationEligible: Boolean) = DataStallWatchdog(
        Looper.getMainLooper(),
        enabled = { true },
        statsProvider = { tx += 1_000; if (flowing) rx += 1_000; longArrayOf(0, tx, 0, rx) },
        coreRunning = { true },
        hevAlive = { true },
        rotationEligible = { rotationEligible },
        act = { actions += it },
    )

    private fun ticks(n: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * DataStallGate.TICK_MS))

    @Test
    fun silentStallEscalatesRedialRebuildThenRotateOnlyWhenRotationIsEligible() {
        val dog = watchdog(rotationEligible = true)
        dog.arm()
        // First sample, two grace ticks, then six silent ticks confirm the stall.
        ticks(1 + DataStallGate.GRACE_TICKS + DataStallGate.STALL_TICKS)
        assertEquals(listOf(RecoveryAction.SOFT_REDIAL), actions)
        ticks(DataStallGate.STALL_TICKS)
        ticks(DataStallGate.STALL_TICKS)
        assertEquals(listOf(RecoveryAction.SOFT_REDIAL, RecoveryAction.HARD_REESTABLISH, RecoveryAction.ROTATE_REDIAL), actions)
        dog.disarm()

        actions.clear()
        val fixed = watchdog(rotationEligible = false)
        fixed.arm()
        ticks(1 + DataStallGate.GRACE_TICKS + 3 * DataStallGate.STALL_TICKS)
        // No rotation without an eligible alternative: the third stall only backs off (60 s).
        assertEquals(listOf(RecoveryAction.SOFT_REDIAL, RecoveryAction.HARD_REESTABLISH), actions)
        ticks(DataStallGate.STALL_TICKS)
        assertEquals(2, actions.size)
        ticks(2 * DataStallGate.STALL_TICKS)
        assertEquals(RecoveryAction.SOFT_REDIAL, actions.last())

        // Returning traffic resets the ladder: the next stall starts with a soft redial again.
        flowing = true
        ticks(2)
        flowing = false
        actions.clear()
        ticks(DataStallGate.STALL_TICKS + 1)
        assertEquals(listOf(RecoveryAction.SOFT_REDIAL), actions)
        fixed.disarm()
    }

    @Test
    fun stallSamplesAndBackoffRules() {
        // Counter reset and short samples never extend a streak; only tx without rx does.
        assertNull(DataStallGate.sampleDeltas(longArrayOf(0, 1), longArrayOf(0, 2, 0, 0)))
        val reset = DataStallGate.sampleDeltas(longArrayOf(0, 10, 0, 10), longArrayOf(0, 5, 0, 10))
        assertEquals(0, DataStallGate.nextStreak(4, reset))
        assertFalse(DataStallGate.recovered(reset))
        assertEquals(0, DataStallGate.nextStreak(4, DataStallGate.StatsDelta(0, 0, false)))
        assertEquals(listOf(60_000L, 120_000L, 240_000L, 300_000L, 300_000L), (0..4).map(DataStallGate::backoffMs))
        assertEquals(RecoveryAction.BACKOFF, DataStallGate.escalate(DataStallGate.RecoveryStage.HARD_TRIED, true, false))
        assertEquals(RecoveryAction.BACKOFF, DataStallGate.escalate(DataStallGate.RecoveryStage.ROTATED, true, true))
    }

    @Test
    fun connectRecoveryDecisions() {
        // A stop asked while the core came up wins over declaring success.
        assertEquals(ConnectRecoveryPolicy.CoreUp.STOP_AGAIN, ConnectRecoveryPolicy.onCoreUp(stopAsked = true))
        assertEquals(ConnectRecoveryPolicy.CoreUp.CONNECTED, ConnectRecoveryPolicy.onCoreUp(stopAsked = false))
        // The state is repainted only once the core is really down.
        assertNull(ConnectRecoveryPolicy.stopResyncState(coreRunning = true))
        assertEquals(VpnState.DISCONNECTED, ConnectRecoveryPolicy.stopResyncState(coreRunning = false))
        // A config is downloaded unless the core runs AND the state says connected.
        assertTrue(ConnectRecoveryPolicy.skipConfigDownload(true, VpnState.CONNECTED))
        assertFalse(ConnectRecoveryPolicy.skipConfigDownload(false, VpnState.CONNECTED))
        assertFalse(ConnectRecoveryPolicy.skipConfigDownload(true, VpnState.CONNECTING))
        // The tunnel is re-bound exactly when the local SOCKS credentials changed.
        val a = LocalSocksCredentials("u", "p")
        assertFalse(ConnectRecoveryPolicy.needsHevRebind(a, LocalSocksCredentials("u", "p")))
        assertTrue(ConnectRecoveryPolicy.needsHevRebind(null, a))
        assertTrue(ConnectRecoveryPolicy.needsHevRebind(a, LocalSocksCredentials("u", "q")))
        // One extra stop turn at most, and only when retries are on.
        assertTrue(ConnectRecoveryPolicy.shouldRetryStopLoop(settled = false, retriesUsed = 0, retryEnabled = true))
        assertFalse(ConnectRecoveryPolicy.shouldRetryStopLoop(settled = false, retriesUsed = 1, retryEnabled = true))
        assertFalse(ConnectRecoveryPolicy.shouldRetryStopLoop(settled = false, retriesUsed = 0, retryEnabled = false))
        assertFalse(ConnectRecoveryPolicy.shouldRetryStopLoop(settled = true, retriesUsed = 0, retryEnabled = true))
    }
}
