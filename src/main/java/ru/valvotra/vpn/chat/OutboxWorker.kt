package ru.valvotra.vpn.chat

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException

/**
 * Drains the chat outbox in the background and schedules the next run if something is still due.
 *
 * The worker always answers [Result.success]; the queue keeps its own back-off.
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        try {
            // The worker is built without injection, so the outbox comes from the application's
            // Hilt entry point.
            val outbox = EntryPointAccessors.fromApplication(
                applicationContext,
                ChatEntryPoint::class.java,
            ).chatOutbox()
            outbox.drain(false)
            // Come back later only if an entry is still due.
            val wait = outbox.nextDueInMs()
            if (wait != null) WorkOutboxScheduler(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE).schedule(wait)
        } catch (e: CancellationException) {
            // Cancellation must not be turned into a success.
            throw e
        } catch (e: Exception) {
            // A failure is logged only; the next drain picks up where this one stopped.
            Log.w(TAG, "chat outbox: the worker failed (${e.javaClass.simpleName})")
        }
        // Failures also end here, so WorkManager's own retry never applies to this run.
        return Result.success()
    }

    private companion object {
        const val TAG = "OutboxWorker"
    }
}
