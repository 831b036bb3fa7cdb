/*
 * Posts one subscription reminder when the delayed job from NotificationScheduler runs. The title,
 * body and notification id come from the job's input data. The notification goes to the channel
 * named by NotificationScheduler.CHANNEL_ID, and tapping it opens ComposeMainActivity. Each
 * outcome except missing input returns success, so WorkManager never retries a reminder.
 */
package ru.valvotra.vpn.notification

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.valvotra.vpn.R
import ru.valvotra.vpn.ui.compose.ComposeMainActivity

/**
 * WorkManager worker that shows a subscription expiry notification.
 * Scheduled by [NotificationScheduler] based on the subscription's `expiresAt` date:
 * - 3 days before expiry at 12:00 local time
 * - 24 hours before expiry at 12:00 local time
 * - 4 hours before expiry
 */
class SubscriptionNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // A missing title or body fails the job with no notification; the scheduler always
        // supplies both.
        val title = inputData.getString(KEY_TITLE) ?: return Result.failure()
        val body = inputData.getString(KEY_BODY) ?: return Result.failure()
        // Falls back to 1000 only if the key is absent, which never happens for jobs built by the
        // scheduler.
        val notificationId = inputData.getInt(KEY_NOTIFICATION_ID, 1000)

        // Without permission the job still reports success, and a finished one-time job is not
        // rerun, so this reminder is dropped even if permission is granted later.
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS permission not granted")
            return Result.success()
        }

        val tapIntent = Intent(applicationContext, ComposeMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the notification id as request code gives each reminder its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, notificationId, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(applicationContext, NotificationScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // A SecurityException at post time is logged and swallowed, and the job still succeeds.
        try {
            NotificationManagerCompat.from(applicationContext)
                .notify(notificationId, notification)
            Log.i(TAG, "Notification shown: $title")
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException showing notification", e)
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "SubNotifWorker"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_NOTIFICATION_ID = "notification_id"
    }
}
