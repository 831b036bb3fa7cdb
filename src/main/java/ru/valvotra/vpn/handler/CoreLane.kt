package ru.valvotra.vpn.handler

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

/**
 * Single serialized lane for Xray lifecycle operations.
 *
 * Start/stop/restart work posts to one background handler thread so it runs
 * one job at a time in arrival order. A stop counter lets a queued restart
 * notice that a newer stop was requested while it was settling.
 */
object CoreLane {
    /**
     * Started once on first use and never quit.
     */
    private val thread = HandlerThread("valvotra-core").also { it.start() }
    private val stops = AtomicLong()
    val handler: Handler = Handler(thread.looper)

    val looper: Looper get() = thread.looper

    /** Records a stop request; returns the new token. */
    fun askStop(): Long = stops.incrementAndGet()

    fun stopMark(): Long = stops.get()

    fun post(task: () -> Unit) {
        handler.post(task)
    }

    /**
     * Runs stop → settle → verify-newest → start.
     * Returns false when the stop marker moved during settlement, in which case
     * start is not invoked.
     */
    fun restart(stop: () -> Unit, settleMs: Long, start: () -> Unit): Boolean {
        val stopMark = stopMark()
        stop()
        // Blocks the calling thread; when run on the lane, later jobs wait settleMs.
        Thread.sleep(settleMs)
        // A stop requested through askStop after the snapshot, including during the settle sleep,
        // changes the mark and cancels this start.
        if (stopMark() != stopMark) return false
        start()
        return true
    }
}
