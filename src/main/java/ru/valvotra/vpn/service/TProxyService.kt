/*
 * Starts and stops the native hev-socks5-tunnel through HevTProxyService. startTun2Socks builds a
 * config from settings and the session's local SOCKS credentials. It writes the config into the
 * app's files directory and logs it through redact. It then passes the config path and the VPN
 * interface's descriptor to the native start. Native start and stop failures are logged, not
 * rethrown.
 */
package ru.valvotra.vpn.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import com.belvetec.ang.service.TProxyService as HevTProxyService
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.contracts.Tun2SocksControl
import ru.valvotra.vpn.domain.localproxy.HevSocks5ConfigBuilder
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthPolicy
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthSession
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager

class TProxyService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor
) : Tun2SocksControl {

    override fun startTun2Socks() {
        val configContent = buildConfig()
        val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml").apply {
            // If the write fails again after the delete and retry, the IOException escapes
            // startTun2Socks before the native start is attempted.
            writeOnceMore(this) { writeText(configContent) }
        }
        Log.d(
            AppConfig.TAG,
            "HevSocks5Tunnel Config content:\n" +
                LocalSocksAuthPolicy.redact(configContent, LocalSocksAuthSession.credsForSession)
        )

        try {
            Log.w(
                "VPN_DEBUG",
                "=== HEV-SOCKS5-TUNNEL STARTING === config=${configFile.absolutePath}, fd=${vpnInterface.fd}"
            )
            Log.w(
                "VPN_DEBUG",
                "hev-socks5-auth: ${if (LocalSocksAuthSession.credsForSession != null) "ENABLED" else "OFF"}"
            )
            Log.w(
                "VPN_DEBUG",
                "HEV CONFIG:\n" +
                    LocalSocksAuthPolicy.redact(configContent, LocalSocksAuthSession.credsForSession)
            )
            // Gets the raw descriptor; vpnInterface is not closed here.
            HevTProxyService.TProxyStartService(configFile.absolutePath, vpnInterface.fd)
            Log.w("VPN_DEBUG", "=== HEV-SOCKS5-TUNNEL STARTED OK ===")
        } catch (e: Exception) {
            Log.e("VPN_DEBUG", "!!! HEV-SOCKS5-TUNNEL FAILED: ${e.message} !!!", e)
        }
    }

    private fun buildConfig(): String {
        val socksPort = SettingsManager.getSocksPort()
        val vpnConfig = SettingsManager.getCurrentVpnInterfaceAddressConfig()

        // Get read/write timeout from settings (default: 300s read, 60s write)
        val rwTimeoutStr = MmkvManager.decodeSettingsString("pref_hev_tunnel_rw_timeout_v2") ?: "300,60"
        // Empty or invalid parts keep their position and fall back to the default: ",30" gives
        // read 300 s, write 30 s; "abc,30" gives read 300 s, write 30 s.
        val parts = rwTimeoutStr.split(",").map { it.trim() }
        val readTimeout = parts.getOrNull(0)?.toIntOrNull() ?: 300
        // A single value such as "120" gives read 120 s and leaves write at the 60 s default.
        val writeTimeout = parts.getOrNull(1)?.toIntOrNull() ?: 60

        val params = HevSocks5ConfigBuilder.Params(
            mtu = SettingsManager.getVpnMtu(),
            ipv4 = vpnConfig.ipv4Client,
            ipv6 = vpnConfig.ipv6Client.takeIf { MmkvManager.decodeSettingsBool("pref_prefer_ipv6") },
            socksPort = socksPort,
            socksAddress = "127.0.0.1",
            creds = LocalSocksAuthSession.credsForSession,
            tcpTimeoutMs = readTimeout * 1_000,
            udpTimeoutMs = writeTimeout * 1_000
        )

        return HevSocks5ConfigBuilder.build(params)
    }

    override fun stopTun2Socks() {
        try {
            Log.i(AppConfig.TAG, "TProxyStopService...")
            HevTProxyService.TProxyStopService()
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Failed to stop hev-socks5-tunnel", e)
        }
    }
}
