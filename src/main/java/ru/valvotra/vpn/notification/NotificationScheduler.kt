/*
 * Turns a subscription expiry string into up to three delayed WorkManager jobs, each running
 * SubscriptionNotificationWorker to post one reminder. schedule parses the string and works out
 * each reminder's target instant from the fixed reminders list. It then enqueues a unique job
 * named by the reminder's tag, or cancels that name when the target has passed. Because the jobs
 * are unique by tag, scheduling again after the expiry changes overwrites earlier jobs instead of
 * adding to them. cancelAll clears the same names, and createChannel provides the channel id that
 * the worker posts to.
 */
package ru.valvotra.vpn.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate

/**
 * Schedules subscription expiry reminders via WorkManager.
 *
 * Reminder schedule (relative to expiresAt):
 *   1. 3 days before   → 12:00 local time
 *   2. 24 hours before → 12:00 local time
 *   3. 4 hours before  → exact time
 */
object NotificationScheduler {

    private const val TAG = "NotifScheduler"
    const val CHANNEL_ID = "subscription_reminders"
    private const val CHANNEL_NAME = "Подписка"
    private const val CHANNEL_DESC = "Напоминания об истечении подписки"

    /**
     * Timing and content of one reminder; tag is also the unique work name, and notificationId
     * goes to the worker so each reminder posts under its own id.
     */
    private data class Reminder(
        val tag: String,
        val hoursBeforeExpiry: Long,
        val title: String,
        val body: String,
        val notificationId: Int,
        val adjustToNoon: Boolean,
    )

    /**
     * Tags and ids are distinct, and schedule and cancelAll both loop over this list, so an entry
     * added here is handled by both with no other change.
     */
    private val reminders = listOf(
        // 3 days before at 12:00
        Reminder(
            tag = "sub_reminder_3d",
            hoursBeforeExpiry = 72,
            title = "Подписка заканчивается через 3 дня",
            body = "Продлите для непрерывной защиты",
            notificationId = 1001,
            adjustToNoon = true,
        ),
        // 24 hours before at 12:00
        Reminder(
            tag = "sub_reminder_24h",
            hoursBeforeExpiry = 24,
            title = "Подписка истекает завтра",
            body = "Не забудьте продлить",
            notificationId = 1002,
            adjustToNoon = true,
        ),
        // 4 hours before
        Reminder(
            tag = "sub_reminder_4h",
            hoursBeforeExpiry = 4,
            title = "Подписка истекает через 4 часа",
            body = "Продлите сейчас",
            notificationId = 1003,
            adjustToNoon = false,
        ),
    )

    /** Creates the notification channel. Safe to call repeatedly. */
    fun createChannel(context: Context) {
        /**
         * Notification channels exist only from Android O (API 26), so on older versions there is
         * nothing to create.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = CHANNEL_DESC
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /**
     * Parses the expiry date string; returns null if it can't be parsed.
     */
    internal fun parseExpiry(raw: String): Instant? = parseFlexibleDate(raw)

    /**
     * Schedules subscription expiry reminders.
     * Replaces previously scheduled work; reminders already in the past are cancelled.
     */
    fun schedule(context: Context, expiresAtIso: String?) {
        // A null or unparseable expiry returns early without cancelling anything, so reminders
        // from an earlier call stay queued.
        if (expiresAtIso == null) {
            Log.w(TAG, "expiresAt is null, skipping schedule")
            return
        }
        val expiresAt = parseExpiry(expiresAtIso)
        if (expiresAt == null) {
            Log.e(TAG, "Failed to parse expiresAt: $expiresAtIso")
            return
        }
        val now = Instant.now()
        val workManager = WorkManager.getInstance(context)
        // The device's default zone at scheduling time decides what 12:00 means; jobs already
        // enqueued keep their fixed delay if the zone later changes.
        val zone = TimeZone.getDefault().toZoneId()

        for (reminder in reminders) {
            // Reminders with adjustToNoon snap to 12:00, others fire at the exact offset
            val targetInstant = if (reminder.adjustToNoon) {
                // Snapping keeps the offset instant's local date but can move it either way:
                // expiry at 09:00 snaps the 72-hour point to 12:00 that day, 69 hours before
                // expiry, while expiry at 18:00 gives 78 hours before.
                val reminderInstant = expiresAt.minus(reminder.hoursBeforeExpiry, ChronoUnit.HOURS)
                adjustToNoon(reminderInstant, zone)
            } else {
                expiresAt.minus(reminder.hoursBeforeExpiry, ChronoUnit.HOURS)
            }
            val delayMs = targetInstant.toEpochMilli() - now.toEpochMilli()

            // Zero counts as passed; cancelling the name drops a job left over from an earlier
            // call whose target is now in the past.
            if (delayMs <= 0) {
                Log.d(TAG, "Skipping ${reminder.tag}: already passed")
                workManager.cancelUniqueWork(reminder.tag)
                continue
            }

            val inputData = Data.Builder()
                .putString(SubscriptionNotificationWorker.KEY_TITLE, reminder.title)
                .putString(SubscriptionNotificationWorker.KEY_BODY, reminder.body)
                .putInt(SubscriptionNotificationWorker.KEY_NOTIFICATION_ID, reminder.notificationId)
                .build()

            val work = OneTimeWorkRequest.Builder(SubscriptionNotificationWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag(reminder.tag)
                .build()

            // REPLACE cancels any pending job with this unique name before enqueuing, so there is
            // at most one job per reminder.
            workManager.enqueueUniqueWork(
                reminder.tag,
                ExistingWorkPolicy.REPLACE,
                work,
            )

            // Integer division truncates, so a delay of 119,999 ms logs as 1 min.
            Log.i(TAG, "Scheduled ${reminder.tag} in ${delayMs / 1000 / 60} min")
        }
    }

    /** Cancel all pending subscription reminders. */
    fun cancelAll(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // Uses the same tags that schedule uses as unique names, so every reminder in the list is
        // covered.
        for (reminder in reminders) {
            workManager.cancelUniqueWork(reminder.tag)
        }
        Log.i(TAG, "All subscription reminders cancelled")
    }

    /** Adjusts instant to 12:00 (noon) in the given timezone. */
    private fun adjustToNoon(instant: Instant, zone: ZoneId): Instant {
        val zoned = instant.atZone(zone)
            .withHour(12)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
        return zoned.toInstant()
    }
}
