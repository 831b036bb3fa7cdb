package ru.valvotra.vpn.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import java.lang.ref.SoftReference
import java.security.SecureRandom
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.CoreStartReport
import ru.valvotra.vpn.contracts.ServiceControl
import ru.valvotra.vpn.domain.connection.CoreCycles
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthPolicy
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthSession
import ru.valvotra.vpn.domain.localproxy.LocalSocksPairStore
import ru.valvotra.vpn.domain.localproxy.MmkvOldPairCell
import ru.valvotra.vpn.domain.localproxy.MmkvPairCell
import ru.valvotra.vpn.dto.ProfileItem
import ru.valvotra.vpn.service.V2RayProxyOnlyService
import ru.valvotra.vpn.service.V2RayVpnService
import ru.valvotra.vpn.util.MessageUtil
import ru.valvotra.vpn.util.Utils
import vpncore.CoreController

/**
 * Starts and stops the VPN (or proxy-only) service, runs the core for it, tells the UI the core's
 * state and hands the messages sent to the service on to it.
 */
object V2RayServiceManager {
    private val coreController = CoreController()

    private var serviceControlRef: SoftReference<ServiceControl>? = null
    val serviceControl: SoftReference<ServiceControl>? get() = serviceControlRef

    fun setServiceControl(value: SoftReference<ServiceControl>) {
        serviceControlRef = value
    }

    @Volatile
    private var currentConfig: ProfileItem? = null

    /** The name of the profile the core runs; empty when none. */
    val runningServerName: String get() = currentConfig?.remarks.orEmpty()

    fun isRunning(): Boolean = coreController.isRunning

    /** Starts the service for the selected profile; false when no profile is selected. */
    fun startVServiceFromToggle(context: Context): Boolean {
        if (MmkvManager.getSelectServer().isNullOrEmpty()) return false
        startContextService(context)
        return true
    }

    fun startVService(context: Context) {
        startContextService(context)
    }

    /** Asks the running service to stop. */
    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, MSG_STATE_STOP, "")
    }

    private fun startContextService(context: Context) {
        if (coreController.isRunning) return
        val guid = MmkvManager.getSelectServer() ?: return
        currentConfig = MmkvManager.decodeServerConfig(guid) ?: return
        val service = if (SettingsManager.isVpnMode()) V2RayVpnService::class.java else V2RayProxyOnlyService::class.java
        ContextCompat.startForegroundService(context, Intent(context, service))
    }

    /**
     * Starts the core on the selected profile, for the tunnel [vpnInterface] (null: proxy only).
     * A taken SOCKS port moves once; an unreadable geo file is copied again once.
     */
    fun startCoreLoop(vpnInterface: ParcelFileDescriptor?): Boolean {
        if (coreController.isRunning) return false
        val service = serviceControl?.get()?.getService() ?: return false
        val guid = MmkvManager.getSelectServer().orEmpty()
        val config = MmkvManager.decodeServerConfig(guid)
        if (config == null) {
            currentConfig = null
            CoreStartReport.report(CoreStartReport.Reason.NO_SERVER_CONFIG, false, null)
            return false
        }
        // Password auth on the local SOCKS inbound, with the pair kept across runs, when nothing else shares it.
        val creds = if (LocalSocksAuthPolicy.isAuthEnabled(
                vpnInterface != null,
                MmkvManager.decodeSettingsBool(SettingsManager.PREF_PROXY_SHARING),
                MmkvManager.decodeSettingsBool("pref_append_http_proxy"),
            )
        ) LocalSocksPairStore.getOrCreate(MmkvPairCell(), MmkvOldPairCell()) { LocalSocksAuthPolicy.generate(SecureRandom()) } else null
        var moved = false
        try {
            GeoAssets.startOrHeal({
                CorePorts.startOrMove(
                    {
                        val applied = AngConfigManager.coreConfig(guid, SettingsManager.getSocksPort(), creds) ?: error("no core config")
                        LocalSocksAuthSession.record(applied.creds)
                        coreController.startLoop(applied.raw)
                    },
                    { CorePorts.moveOff(SettingsManager.getSocksPort(), SettingsManager.socksListenHost()); moved = true; true },
                    CoreLane::stopMark,
                )
            }, { GeoAssets.copyAgain(service, service.assets) })
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "core not started", e)
            currentConfig = null
            val reason = if (CorePorts.taken(e.message)) CoreStartReport.Reason.PORT_TAKEN else CoreStartReport.Reason.CORE_FAILED
            CoreStartReport.report(reason, false, e.message)
            return false
        }
        if (moved) CoreStartReport.report(CoreStartReport.Reason.PORT_TAKEN, true, null)
        currentConfig = config
        CoreCycles.up()
        registerReceiver(service)
        MessageUtil.sendMsg2UI(service, MSG_STATE_START_SUCCESS, "")
        NotificationManager.showNotification(config)
        return true
    }

    /** Stops the core and tells the UI; the service's messages are no longer listened to. */
    fun stopCoreLoop(): Boolean {
        val service = serviceControl?.get()?.getService() ?: return false
        if (coreController.isRunning) {
            coreController.stopLoop()
            CoreCycles.down()
        }
        currentConfig = null
        MessageUtil.sendMsg2UI(service, MSG_STATE_STOP_SUCCESS, "")
        NotificationManager.cancelNotification()
        unregisterReceiver()
        return true
    }

    /**
     * Stops the core for a restart on the same service (the UI is not told) and waits at most
     * [bound] × 50 ms for it to be down; true when it is.
     */
    fun stopCoreLoopBlocking(bound: Int = 20): Boolean {
        if (coreController.isRunning) {
            coreController.stopLoop()
            CoreCycles.down()
        }
        var tries = 0
        while (coreController.isRunning && tries < bound) {
            Thread.sleep(50)
            tries++
        }
        return !coreController.isRunning
    }

    /** The core's byte count of [tag] in direction [link] since the last query. */
    fun queryStats(tag: String, link: String): Long = coreController.queryStats(tag, link)

    private var receiverContext: Context? = null

    private fun registerReceiver(context: Context) {
        if (receiverContext != null) return
        ContextCompat.registerReceiver(
            context, serviceMessages, IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE), Utils.receiverFlags(),
        )
        receiverContext = context
    }

    private fun unregisterReceiver() {
        val registered = receiverContext ?: return
        receiverContext = null
        runCatching { registered.unregisterReceiver(serviceMessages) }
    }

    /** 4 stops the service, 8 rebuilds its tunnel in place (content: restart the core too), 9 redials the core. */
    private val serviceMessages = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val control = serviceControl?.get() ?: return
            when (intent?.getIntExtra("key", 0)) {
                MSG_STATE_STOP -> CoreLane.post { control.stopService() }
                MSG_REESTABLISH -> {
                    val restart = intent.getSerializableExtra("content") as? Boolean ?: false
                    CoreLane.post { control.reestablishInPlace(restart) }
                }
                MSG_REDIAL -> CoreLane.post { control.redialCore() }
            }
        }
    }

    const val MSG_STATE_STOP = 4
    const val MSG_REESTABLISH = 8
    const val MSG_REDIAL = 9
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_STOP_SUCCESS = 41
}
