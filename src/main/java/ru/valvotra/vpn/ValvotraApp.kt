/*
 * Sets up process-wide state when the application is created: crash reporting, MMKV storage,
 * default settings, notification channels and several startup jobs. Most injected dependencies are
 * dagger Lazy, so each is built only when onCreate or a callback first calls get(). The order in
 * onCreate matters: crash reporting comes first, MMKV is initialized before MmkvManager is used,
 * and the startup jobs go last on their own threads. Each of those threads wraps its work in
 * runCatching, so a failure there does not end the process.
 */
package ru.valvotra.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import com.tencent.mmkv.MMKV
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import ru.valvotra.vpn.chat.ChatOutbox
import ru.valvotra.vpn.data.repository.ChargeMarkerMmkvHandler
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.catalog.CatalogLifecycleWatcher
import ru.valvotra.vpn.handler.GeoAssets
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.notification.NotificationScheduler
import ru.valvotra.vpn.util.ApkChannelReader

@HiltAndroidApp
class ValvotraApp : Hilt_ValvotraApp() {

    companion object {
        /**
         * Assigned at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: ValvotraApp
    }

    @Inject lateinit var chatOutbox: Lazy<ChatOutbox>

    @Inject lateinit var vpnRepository: Lazy<VpnRepository>

    @Inject lateinit var drEndpointResolver: Lazy<DrEndpointResolver>

    @Inject lateinit var catalogLifecycleWatcher: CatalogLifecycleWatcher

    @Inject lateinit var httpClient: Lazy<OkHttpClient>

    override fun onCreate() {
        super.onCreate()
        application = this
        // Runs first so that a crash in the rest of onCreate reaches the handler.
        setupCrashReporting()
        MMKV.initialize(this)
        MMKV.registerHandler(ChargeMarkerMmkvHandler)
        // A value is stored under ym_uid only when readChannel finds a non-null one in the APK.
        ApkChannelReader.readChannel(applicationInfo.sourceDir)?.let {
            MmkvManager.encodeSettings("ym_uid", it)
        }
        SettingsManager.ensureDefaultSettings()
        GeoAssets.copyInBackground(this, assets)
        SettingsManager.initRoutingRulesets(this)
        createNotificationChannels()
        NotificationScheduler.createChannel(this)
        // A failure here leaves the app running without the watcher.
        runCatching { catalogLifecycleWatcher.start() }
        // The result is discarded; the call only forces the repository to be built now, on the
        // main thread.
        vpnRepository.get()
        val roadGate = drEndpointResolver.get().roadGate
        // The lambda captures roadGate once here, so later checks all use this instance.
        CrashReport.webKnown = { CrashReport.webIn(roadGate) }
        thread(name = "chat-outbox-resume") { runCatching { chatOutbox.get().resume() } }
        thread(name = "anr-report") { runCatching { reportPastAnrs(this) } }
        thread(name = "ru-lock-start") { runCatching { PerAppLockSource.atStart(this) } }
    }

    private fun setupCrashReporting() {
        // Deferred so the HTTP client is built only when a report is actually sent.
        CrashReport.client = { httpClient.get() }
        // The existing default handler is passed into CrashReport.handler along with a builder for
        // the device and thread lines.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashReport.handler(Thread.getDefaultUncaughtExceptionHandler(), { thread ->
                buildString {
                    append("version: ").append("1.0.57").append('\n')
                    append("thread: ").append(thread.name).append('\n')
                    append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                    append("android: ").append(Build.VERSION.SDK_INT)
                }
            }),
        )
    }

    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // IMPORTANCE_LOW shows the channel's notifications without sound, and private lock
            // screen visibility hides their content on a secure lock screen.
            val channel = NotificationChannel("RAY_NG_M_CH_ID", "v2rayNG Background Service", NotificationManager.IMPORTANCE_LOW)
            channel.lightColor = Color.DKGRAY
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager?.createNotificationChannel(channel)
        }
    }
}
