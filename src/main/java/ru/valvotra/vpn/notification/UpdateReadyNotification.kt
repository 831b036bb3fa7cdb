/*
 * Shows a single notification saying a downloaded update is ready to install, and opens the main
 * activity when tapped. show checks the notification permission first and returns early without
 * it. It then creates the channel on Android O and later, builds the tap intent with the update
 * flag, and posts under a fixed id. Calling it again replaces the earlier notification, and
 * setOnlyAlertOnce keeps the replacement from sounding again while the old one is still shown.
 */
package ru.valvotra.vpn.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.valvotra.vpn.R
import ru.valvotra.vpn.ui.compose.ComposeMainActivity

/**
 * Shows an "update ready to install" notification. Tapping it opens the main
 * activity with the update-ready flag set. One fixed notification id, so showing
 * it again simply refreshes it instead of stacking.
 *
 * No-op if POST_NOTIFICATIONS isn't granted.
 */
object UpdateReadyNotification {

    private const val TAG = "UpdateReadyNotif"
    const val CHANNEL_ID = "updates"
    private const val CHANNEL_NAME = "Обновления"
    private const val CHANNEL_DESC = "Готовые к установке обновления приложения"
    private const val NOTIFICATION_ID = 1101

    fun show(context: Context, versionName: String) {
        // The check comes before channel creation, so without permission the channel is never
        // created here either.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted — update-ready notification skipped")
            return
        }

        // Channel is (re)created on every show; creating an existing channel is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = CHANNEL_DESC }
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        val tap = Intent(context, ComposeMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The activity reads this boolean extra to tell this launch apart from a normal open.
            putExtra("open_update_ready", true)
        }
        // The fixed request code plus FLAG_UPDATE_CURRENT means each show reuses one PendingIntent
        // and rewrites its extras instead of creating another.
        val pending = PendingIntent.getActivity(
            context, NOTIFICATION_ID, tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // A blank version leaves no gap: "2.1" gives "Valvotra VPN 2.1 готова…", an empty string
        // gives "Valvotra VPN готова…".
        val ver = if (versionName.isNotBlank()) " $versionName" else ""
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("Обновление скачано")
            .setContentText("Valvotra VPN$ver готова к установке — нажмите, чтобы установить")
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // A SecurityException at post time is logged and swallowed, so show never throws for it.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException showing update-ready notification", e)
        }
    }
}
