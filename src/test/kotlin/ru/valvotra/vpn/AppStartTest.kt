/*
 * With no application override, Robolectric creates the manifest's application and runs its
 * onCreate before the test body, so the test only inspects what startup left behind: crash
 * reporting, default settings, notification channels, a status receiver and geo assets.
 */
package ru.valvotra.vpn

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valvotra.vpn.handler.GeoAssets
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.notification.NotificationScheduler

/** The manifest's ValvotraApp starts on its real Hilt graph and runs its startup tasks. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun onCreateRunsEveryStartupTask() {
        val app = ApplicationProvider.getApplicationContext<ValvotraApp>()

        assertNotNull(CrashReport.client)
        assertNotNull(CrashReport.webKnown)
        // The stored mode reads back as the VPN mode, so startup wrote this default.
        assertEquals(SettingsManager.MODE_VPN, MmkvManager.decodeSettingsString(SettingsManager.PREF_MODE))
        assertTrue(SettingsManager.routingRulesetsBypassLan())
        val channels = app.getSystemService(NotificationManager::class.java)!!
        // The app's own NotificationManager shares its simple name with the platform service,
        // hence the qualified reference.
        assertNotNull(channels.getNotificationChannel(ru.valvotra.vpn.handler.NotificationManager.CHANNEL_ID))
        assertNotNull(channels.getNotificationChannel(NotificationScheduler.CHANNEL_ID))
        // The repository was built: it listens to the core's status broadcast.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(AppConfig.BROADCAST_ACTION_ACTIVITY) })
        // Geo assets can become ready after onCreate returns, so readiness is polled every 20 ms
        // for up to 5 seconds before the final check.
        val end = System.currentTimeMillis() + 5_000
        while (!GeoAssets.isReady() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(GeoAssets.isReady())
    }
}
