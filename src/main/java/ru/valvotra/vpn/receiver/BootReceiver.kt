/*
 * On a boot-completed broadcast, reads the start-on-boot flag and whether a server is selected,
 * asks BootStart for a decision, and starts the VPN service only on START. Other actions are
 * ignored.
 */
package ru.valvotra.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.handler.V2RayServiceManager

class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // Null context or intent is ignored without logging.
        if (context == null || intent == null) return
        
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                val startOnBoot = MmkvManager.decodeStartOnBoot()
                val hasServer = !MmkvManager.getSelectServer().isNullOrEmpty()
                Log.i(TAG, "Boot completed. startOnBoot=$startOnBoot, hasServer=$hasServer")
                val decision = BootStart.move(startOnBoot, hasServer, SettingsManager.isVpnMode()) {
                    // Android's VpnService.prepare returns null when the app already holds VPN
                    // consent. Non-null means the user must still grant it, so the decision
                    // becomes TELL. As a lambda, this check runs only in VPN mode with both flags
                    // set.
                    VpnService.prepare(context) == null
                }

                when (decision) {
                    BootStart.Move.START -> {
                        Log.i(TAG, "Starting VPN service after boot")
                        V2RayServiceManager.startVService(context)
                    }
                    BootStart.Move.TELL -> Log.i(TAG, "VPN permission is not this app's — not started after boot")
                    BootStart.Move.NOTHING -> { }
                }
            }
        }
    }
}
