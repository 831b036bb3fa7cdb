/*
 * Checks three things about expiry reminders. NotificationScheduler.schedule queues one unique
 * WorkManager work per reminder tag, with delays derived from the expiry. The 4-hour worker posts
 * on the scheduler's channel. A nearer expiry cancels reminders queued before. runWorker runs a
 * queued worker by hand: it reads the stored WorkSpec input and builds WorkerParameters from
 * WorkManagerImpl's own executor, factory and updaters.
 */
package ru.valvotra.vpn.notification

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpiryRemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Serves both for the work database read and as the worker's background executor.
     */
    private val background = Executors.newSingleThreadExecutor()

    /**
     * single() holds because each tag names exactly one unique work.
     */
    private fun info(tag: String): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(tag).get().single()

    /** Runs the worker WorkManager holds for [tag] with the input it was given. */
    private fun runWorker(tag: String): ListenableWorker.Result {
        val id = info(tag).id
        // The WorkSpec is read on the background executor rather than on the test thread.
        val input = background.submit<androidx.work.Data> {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input
        }.get()
        val work = WorkManagerImpl.getInstance(app)
        val tasks = work.workTaskExecutor
        // Run attempt count and generation are both 0, as for a first run.
        val params = WorkerParameters(
            id, input, listOf(tag), WorkerParameters.RuntimeExtras(), 0, 0,
            background, Dispatchers.Default, tasks, work.configuration.workerFactory,
            androidx.work.impl.utils.WorkProgressUpdater(work.workDatabase, tasks),
            androidx.work.impl.utils.WorkForegroundUpdater(work.workDatabase, work.processor, tasks),
        )
        return SubscriptionNotificationWorker(app, params).doWork()
    }

    @Test
    fun remindersAreSetBeforeExpiryAndPostOnTheirChannel() {
        // WorkManager may already be initialised in this process, and initialising it twice
        // throws.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Posting the notification needs this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationScheduler.createChannel(app)
        val now = Instant.now()
        // Truncated to whole seconds so the string passed to schedule parses back to the same
        // instant.
        val expires = now.plus(10, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)

        NotificationScheduler.schedule(app, expires.toString())

        // 4 hours before, exactly; 3 days and 24 hours before, at 12:00 local time.
        val fourHours = now.plusMillis(info("sub_reminder_4h").initialDelayMillis)
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(expires.minus(4, ChronoUnit.HOURS), fourHours)) < 5)
        val zone = ZoneId.systemDefault()
        for ((tag, days) in listOf("sub_reminder_3d" to 3L, "sub_reminder_24h" to 1L)) {
            // Adding 2 seconds absorbs the gap between the two clocks: a delay ending at
            // 11:59:59.2 on the test clock reads as 12:00:01.
            val at = now.plusMillis(info(tag).initialDelayMillis).plusSeconds(2).atZone(zone)
            assertEquals(12, at.hour)
            // The reminder falls on the expiry date minus the given days, in the local zone.
            assertEquals(expires.minus(days, ChronoUnit.DAYS).atZone(zone).toLocalDate(), at.toLocalDate())
        }

        assertEquals(ListenableWorker.Result.success(), runWorker("sub_reminder_4h"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1003)
        // "android.title" is the notification's title extra.
        assertEquals("Подписка истекает через 4 часа", posted.extras.getString("android.title"))
        assertEquals(NotificationScheduler.CHANNEL_ID, posted.channelId)

        // An expiry sooner than every reminder cancels the ones queued before.
        NotificationScheduler.schedule(app, now.plus(2, ChronoUnit.HOURS).toString())
        // The new expiry is 2 hours away, sooner than every reminder, so the 3-day and 24-hour
        // works end up cancelled.
        assertEquals(WorkInfo.State.CANCELLED, info("sub_reminder_3d").state)
        assertEquals(WorkInfo.State.CANCELLED, info("sub_reminder_24h").state)
    }
}
