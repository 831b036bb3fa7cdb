package ru.valvotra.vpn.net.road

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Слушает сеть по умолчанию и сообщает [RoadService] о её смене:
 * новая сеть или сеть, ставшая подтверждённой (validated), —
 * `onNetworkChanged`; потеря сети и смена свойств связи — `onLinkChanged`.
 *
 * Ошибка регистрации не роняет инициализацию: тогда дороги пересчитываются
 * только при сбоях.
 */
internal object RoadNetworkWatcher {

    fun register(context: Context, roads: RoadService) {
        try {
            // Without a ConnectivityManager, nothing is registered and nothing is logged.
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
            // Created once per registration, so its state carries across capability callbacks.
            val risen = ValidatedRise()
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = roads.onNetworkChanged()

                // Losing the network counts as a link change, not a network change.
                override fun onLost(network: Network) = roads.onLinkChanged()

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties,
                ) = roads.onLinkChanged()

                // Сообщается только переход сети в подтверждённую
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    if (risen.rose(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                        roads.onNetworkChanged()
                    }
                }
            })
        } catch (e: Exception) {
            // Any exception, such as a SecurityException when network-state permission is missing,
            // is logged and swallowed.
            Log.w(TAG, "network callback not registered — roads re-race on failures only", e)
        }
    }

    private const val TAG = "RoadNetworkWatcher"
}
