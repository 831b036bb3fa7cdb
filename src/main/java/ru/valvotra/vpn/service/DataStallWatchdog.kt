/*
 * Detects stalled traffic by polling a stats array every five seconds on the given looper. Once
 * DataStallGate confirms a stall, it escalates through recovery actions. arm resets sampling and
 * the recovery ladder before polling. disarm stops polling, and reseed restarts only sampling. A
 * BACKOFF action opens a quiet window in which stalls are not counted. Other actions go to act,
 * whose exceptions are logged, not propagated.
 */
package ru.valvotra.vpn.service

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.domain.connection.DataStallGate

class DataStallWatchdog(
    looper: Looper,
    private val enabled: () -> Boolean,
    private val statsProvider: () -> LongArray?,
    private val coreRunning: () -> Boolean,
    private val hevAlive: () -> Boolean,
    private val rotationEligible: () -> Boolean,
    private val act: (DataStallGate.RecoveryAction) -> Unit,
) {
    private val handler = Handler(looper)
    /**
     * Checked at the start and end of each tick, so a disarm during onTick stops rescheduling.
     */
    private var armed = false
    private var prevStats: LongArray? = null
    private var streak = 0
    private var stage = DataStallGate.RecoveryStage.IDLE
    private var backoffRound = 0
    /**
     * Deadline on the elapsed-realtime clock set by BACKOFF; that clock ignores wall-clock
     * changes. Until then each tick clears the streak.
     */
    private var quietUntilElapsedMs = 0L
    private var graceLeft = 0

    // Polls every 5 seconds while armed.
    private val tick = object : Runnable {
        override fun run() {
            if (!armed) return
            try {
                onTick()
            } finally {
                // The finally block keeps polling alive even if onTick throws.
                if (armed) handler.postDelayed(this, 5_000L)
            }
        }
    }

    fun arm() {
        // Disarming first means repeated arm calls never leave two pending ticks.
        disarm()
        if (!enabled()) return
        armed = true
        resetSampling()
        resetLadder()
        handler.postDelayed(tick, 5_000L)
    }

    fun disarm() {
        armed = false
        handler.removeCallbacks(tick)
        resetSampling()
    }

    /**
     * Clears samples, streak and grace but keeps stage, backoff round and quiet window.
     */
    fun reseed() = resetSampling()

    private fun resetSampling() {
        prevStats = null
        streak = 0
        // Number of ticks skipped before stall detection starts.
        graceLeft = DataStallGate.GRACE_TICKS
    }

    private fun resetLadder() {
        stage = DataStallGate.RecoveryStage.IDLE
        backoffRound = 0
        quietUntilElapsedMs = 0L
    }

    private fun onTick() {
        if (!hevAlive() || !coreRunning()) {
            resetSampling()
            return
        }
        val cur = statsProvider()
        val delta = DataStallGate.sampleDeltas(prevStats, cur)
        // Stored even when delta is null, so the next tick compares against this sample.
        prevStats = cur
        if (delta == null) {
            streak = 0
            return
        }
        // Runs before the grace and quiet checks, so recovery during those windows still resets
        // the ladder.
        if (DataStallGate.recovered(delta)) {
            stage = DataStallGate.RecoveryStage.IDLE
            backoffRound = 0
        }
        if (graceLeft > 0) {
            graceLeft--
            streak = 0
            return
        }
        if (SystemClock.elapsedRealtime() < quietUntilElapsedMs) {
            streak = 0
            return
        }
        streak = DataStallGate.nextStreak(streak, delta)
        if (!DataStallGate.stallConfirmed(streak)) return
        streak = 0
        val canRotate = rotationEligible()
        // rotationEligible is evaluated once and passed for both flags.
        val action = DataStallGate.escalate(stage, canRotate, canRotate)
        stage = DataStallGate.stageAfter(action)
        if (action == DataStallGate.RecoveryAction.BACKOFF) {
            quietUntilElapsedMs = SystemClock.elapsedRealtime() + DataStallGate.backoffMs(backoffRound)
            // The next backoffMs call uses the following round. Only recovery or arm resets the
            // round to zero.
            backoffRound++
            return
        }
        try {
            act(action)
        } catch (t: Throwable) {
            Log.w(AppConfig.TAG, "data-stall watchdog: recovery action $action threw; isolated, re-arming next tick", t)
        }
    }
}
