package ru.valvotra.vpn.handler

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs the geo copy on a thread of its own and lets starts wait for it.
 */
class GeoGate {
    /**
     * A one-shot gate: once the count is zero, later calls to [start] run the copy again but
     * cannot close it.
     */
    private val done = CountDownLatch(1)

    /**
     * Runs [copy] on the "geo-assets" thread.
     */
    fun start(copy: () -> Unit) {
        thread(name = "geo-assets") {
            try {
                copy()
            } finally {
                // Opens the gate even if the copy failed.
                done.countDown()
            }
        }
    }

    /** Waits up to [timeoutMs] for the copy; true if it is done. */
    fun awaitReady(timeoutMs: Long): Boolean = done.await(timeoutMs, TimeUnit.MILLISECONDS)
    fun isReady() = done.count == 0L

    /**
     * Runs [go] at once if the copy is done; else waits on a thread and posts [go] to the main thread
     * when the copy is done, or [refuse] after [timeoutMs].
     */
    fun afterCopy(timeoutMs: Long, go: () -> Unit, refuse: () -> Unit) {
        // On this path [go] runs on the caller's thread, not on the main thread.
        if (isReady()) return go()
        val main = Handler(Looper.getMainLooper())
        thread(name = "geo-wait") {
            val ready = awaitReady(timeoutMs)
            // On the waiting path, [go] or [refuse] always runs on the main thread.
            main.post { if (ready) go() else refuse() }
        }
    }
}
