/*
 * Builds a NetworkKey for the currently active network so that different networks can be told
 * apart. Wi-Fi is keyed by its default-route gateway, DNS servers and domains, cellular by the
 * operator code, and other transports by a fixed label. current() is the entry point and turns any
 * exception from the system services into an "unknown" key.
 */
package ru.valvotra.vpn.net.road

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log

class AndroidNetworkKeys(private val context: Context) {

    /**
     * Any Exception thrown while reading, such as from a system service call, is logged and
     * returned as other("unknown"), so callers always get a key.
     */
    fun current(): NetworkKey =
        try {
            read()
        } catch (e: Exception) {
            Log.w(TAG, "network key unavailable", e)
            NetworkKey.other("unknown")
        }

    @Suppress("DEPRECATION")
    private fun read(): NetworkKey {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return NetworkKey.other("none")

        // A missing active network gives "none", while a network without capabilities gives
        // "unknown", keeping the two cases apart.
        val network = cm.activeNetwork ?: return NetworkKey.other("none")
        val caps = cm.getNetworkCapabilities(network) ?: return NetworkKey.other("unknown")

        // The checks run in order, so a network that reports both Wi-Fi and cellular, or Wi-Fi and
        // VPN, is keyed as Wi-Fi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                wifiKey(cm.getLinkProperties(network))

            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val tm = context.getSystemService(TelephonyManager::class.java)
                // A null or empty operator code becomes "unknown".
                NetworkKey.mobile(tm?.networkOperator.orEmpty().ifEmpty { "unknown" })
            }

            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                NetworkKey.other("ethernet")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                NetworkKey.other("vpn")
            else -> NetworkKey.other("other")
        }
    }

    private fun wifiKey(link: LinkProperties?): NetworkKey {
        // The gateway is null when there are no link properties or no default route.
        val gateway = link?.routes
            ?.firstOrNull { it.isDefaultRoute }
            ?.gateway
            ?.hostAddress

        // Without link properties the DNS list is empty, and servers whose host address is null
        // are dropped.
        val dns = link?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty()
        return NetworkKey.wifi(gateway, dns, link?.domains)
    }

    private companion object {
        const val TAG = "AndroidNetworkKeys"
    }
}
