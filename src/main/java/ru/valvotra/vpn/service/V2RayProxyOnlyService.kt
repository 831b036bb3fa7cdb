package ru.valvotra.vpn.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.lang.ref.SoftReference
import ru.valvotra.vpn.contracts.ServiceControl
import ru.valvotra.vpn.handler.CoreLane
import ru.valvotra.vpn.handler.CoreStarts
import ru.valvotra.vpn.handler.GeoAssets
import ru.valvotra.vpn.handler.NotificationManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.util.MessageUtil
import ru.valvotra.vpn.util.MyContextWrapper

class V2RayProxyOnlyService : Service(), ServiceControl {
    /** Tracks the start commands handed to the core lane, see [CoreStarts]. */
    private val starts = CoreStarts()

    override fun onCreate() {
        super.onCreate()
        // A soft reference lets the service be collected even while the manager still holds it.
        V2RayServiceManager.setServiceControl(SoftReference(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posted before any early return, so every start path shows the notification, including
        // the deferred and refused ones.
        NotificationManager.showNotification(null)
        // The rerun from afterCopy comes back with the same startId, so waited tells that second
        // pass apart from the first.
        val waited = starts.waited(startId)
        val mark = starts.mark(startId)

        // Geo assets may still be copying: wait for the copy once, then run this command again.
        if (!GeoAssets.isReady()) {
            if (waited) {
                // Already waited once and still not ready -> refuse.
                starts.giveUp(startId, mark, ::refuseStart, ::stopSelf)
                return START_NOT_STICKY
            }
            starts.defer(startId, mark)
            GeoAssets.afterCopy(this) { onStartCommand(intent, flags, startId) }
            // Sticky: this command is still pending on the copy callback.
            return START_STICKY
        }

        // A running core is stopped first; if it does not stop, this start is refused.
        starts.hand(startId, mark, ::refuseStart, ::stopSelf) { start ->
            if (V2RayServiceManager.isRunning() && !V2RayServiceManager.stopCoreLoopBlocking(40)) {
                refuseStart(start.id)
                return@hand
            }

            if (!V2RayServiceManager.startCoreLoop(null)) {
                // 32: start failure
                MessageUtil.sendMsg2UI(this, 32, "")
                // stopSelf with an id stops the service only if no newer start command has arrived
                // since.
                stopSelf(start.id)
            }
        }
        return START_STICKY
    }

    /** Reports the start failure to the UI and stops this start command. */
    private fun refuseStart(startId: Int) {
        // 32: start failure
        MessageUtil.sendMsg2UI(this, 32, "")
        stopSelf(startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        starts.destroy()
        // Stop the core on the lane, after whatever is still queued there.
        CoreLane.post { V2RayServiceManager.stopCoreLoop() }
    }

    override fun startService() {}
    override fun stopService() {
        V2RayServiceManager.stopCoreLoop()
        stopSelf(starts.taken())
    }
    /**
     * This is not a VpnService, so sockets are reported as protected without protecting them.
     */
    override fun vpnProtect(socket: Int): Boolean = true

    /** Wraps the base context with the configured locale. */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let {
            // A null base context is passed on unwrapped.
            MyContextWrapper.wrap(it, SettingsManager.getLocale())
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun getService(): Service = this

    /**
     * False reports that no in-place rebuild happened.
     */
    override fun reestablishInPlace(needsXrayRestart: Boolean): Boolean = false
}
