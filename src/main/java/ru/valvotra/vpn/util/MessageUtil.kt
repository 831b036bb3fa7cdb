package ru.valvotra.vpn.util

import android.content.Context
import android.content.Intent
import java.io.Serializable
import ru.valvotra.vpn.AppConfig

/** Broadcasts between the core manager, the running service and the UI, inside this app. */
object MessageUtil {
    /** Tells the UI a status code (11/31 up, 12/41 down, 32 start failed). */
    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)
    }

    /** Asks the running service to act (4 stop, 8 rebuild the tunnel in place, 9 redial the core). */
    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, AppConfig.BROADCAST_ACTION_SERVICE, what, content)
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action)
            .setPackage(ctx.packageName)
            .putExtra("key", what)
            .putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
