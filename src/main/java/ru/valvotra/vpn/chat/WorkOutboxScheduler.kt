/*
 * Schedules OutboxWorker through WorkManager as one uniquely named one-time job that waits for the
 * requested delay and for a connected network before it runs. A negative delay is clamped to zero,
 * so a delay of -500 starts the job as soon as a network is available.
 */
package ru.valvotra.vpn.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast

class WorkOutboxScheduler(
    private val context: Context,
    private val policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP,
) : OutboxScheduler {
    override fun schedule(delayMs: Long) {
        val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
            .setInitialDelay(delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With the default KEEP policy, a call made while a job under this name is pending leaves
        // that job and its delay unchanged.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
    }

    companion object {
        const val WORK_NAME = "chat_outbox"
    }
}
