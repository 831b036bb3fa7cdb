package ru.valvotra.vpn.ui.compose.eimi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process

/** Is this app's own VPN already up at process start? Returns `false` if the check throws. */
object VpnUpAtStart {
    fun ours(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm?.allNetworks?.any { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@any false
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@any false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // ownerUid needs API 30. -1 means no owner is reported, and that does not count as
                // ours.
                caps.ownerUid == Process.myUid()
            } else {
                // Before API 30 the owner is not checked, so any VPN counts.
                true
            }
        } ?: false
    } catch (_: Throwable) {
        false
    }
}
