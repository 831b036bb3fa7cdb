/*
 * Builds the service's ongoing foreground notification and takes it away again. showNotification
 * gets the service through V2RayServiceManager's service control and adds an open-app tap action
 * and a stop action. The stop action is a broadcast carrying key 4, which the service manager's
 * receiver turns into a stop. The same id is used to promote the service to foreground and later
 * to cancel, and both methods do nothing when no service is reachable.
 */
package ru.valvotra.vpn.handler

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationCompat
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.R
import ru.valvotra.vpn.dto.ProfileItem

/** The foreground notification of the running service, on channel [CHANNEL_ID] (created by the app at start). */
object NotificationManager {
    const val CHANNEL_ID = "RAY_NG_M_CH_ID"
    private const val NOTIFICATION_ID = 1

    /**
     * Null when no service control has been set or its soft reference has been cleared.
     */
    private fun service(): Service? = V2RayServiceManager.serviceControl?.get()?.getService()

    /** Shows the running profile (or the running server's name) with a stop action. */
    fun showNotification(currentConfig: ProfileItem?) {
        val service = service() ?: return
        // Null when the package has no launch activity, and the notification then has no tap
        // action.
        val open = service.packageManager.getLaunchIntentForPackage(service.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = open?.let {
            PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Key 4 is V2RayServiceManager.MSG_STATE_STOP, which its receiver posts as
        // control.stopService(). setPackage keeps the broadcast inside this app.
        val stop = Intent(AppConfig.BROADCAST_ACTION_SERVICE).setPackage(service.packageName).putExtra("key", 4)
        // Request codes 0 and 1 keep the open and stop pending intents apart.
        val stopIntent = PendingIntent.getBroadcast(service, 1, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(if (SettingsManager.isVpnMode()) R.drawable.ic_stat_vpn else R.drawable.ic_stat_proxy)
            .setContentTitle(currentConfig?.remarks ?: V2RayServiceManager.runningServerName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_stat_name, service.getString(R.string.notification_action_stop_v2ray), stopIntent)
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    fun cancelNotification() {
        val service = service() ?: return
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.getSystemService(android.app.NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
