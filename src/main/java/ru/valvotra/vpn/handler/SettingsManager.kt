package ru.valvotra.vpn.handler

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.util.Utils

/** Settings with their defaults, the tunnel's addresses and ports, routing rulesets and geo files. */
object SettingsManager {
    const val PREF_MODE = "pref_mode"
    const val PREF_USE_HEV_TUNNEL = "pref_use_hev_tunnel"
    const val PREF_SOCKS_PORT = "pref_socks_port"
    const val PREF_PROXY_SHARING = "pref_proxy_sharing_enabled"
    const val PREF_VPN_MTU = "pref_vpn_mtu"
    const val PREF_VPN_DNS = "pref_vpn_dns"
    const val PREF_LANGUAGE = "pref_language"
    const val PREF_ROUTING_RULESET = "pref_routing_ruleset"
    const val MODE_VPN = "VPN"
    const val MODE_PROXY = "PROXY"

    private const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_MTU = 1500
    private const val DEFAULT_DNS = "1.1.1.1,8.8.8.8"
    private const val GEO_VERSION = "1.0.57"
    private val GEO_FILES = listOf("geosite.dat", "geoip.dat")

    /** The addresses of this side of the tunnel. */
    data class VpnInterfaceAddressConfig(val ipv4Client: String, val ipv6Client: String)

    /** Writes the defaults of the settings that are not set yet. */
    fun ensureDefaultSettings() {
        if (MmkvManager.decodeSettingsString(PREF_MODE) == null) MmkvManager.encodeSettings(PREF_MODE, MODE_VPN)
        if (MmkvManager.decodeSettingsString(PREF_SOCKS_PORT) == null) {
            MmkvManager.encodeSettings(PREF_SOCKS_PORT, DEFAULT_SOCKS_PORT.toString())
        }
        if (MmkvManager.decodeSettingsString(PREF_VPN_MTU) == null) MmkvManager.encodeSettings(PREF_VPN_MTU, DEFAULT_MTU.toString())
        if (MmkvManager.decodeSettingsString(PREF_VPN_DNS) == null) MmkvManager.encodeSettings(PREF_VPN_DNS, DEFAULT_DNS)
    }

    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString(PREF_MODE, MODE_VPN) == MODE_VPN

    fun isUsingHevTun(): Boolean = MmkvManager.decodeSettingsBool(PREF_USE_HEV_TUNNEL, true)

    /** The SOCKS port the settings ask for; the default when the setting is not a number. */
    fun configuredSocksPort(): Int =
        MmkvManager.decodeSettingsString(PREF_SOCKS_PORT)?.toIntOrNull() ?: DEFAULT_SOCKS_PORT

    /** Loopback, unless the proxy is shared with the local network. */
    fun socksListenHost(): String =
        if (MmkvManager.decodeSettingsBool(PREF_PROXY_SHARING)) "0.0.0.0" else "127.0.0.1"

    /** The port the core listens on for SOCKS in this session. */
    fun getSocksPort(): Int = CorePorts.socks(configuredSocksPort())

    /** The HTTP inbound sits on the port after the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1

    fun getVpnMtu(): Int = MmkvManager.decodeSettingsString(PREF_VPN_MTU)?.toIntOrNull() ?: DEFAULT_MTU

    fun getCurrentVpnInterfaceAddressConfig(): VpnInterfaceAddressConfig =
        VpnInterfaceAddressConfig("10.10.14.1", "fc00::10:10:14:1")

    fun getVpnDnsServers(): List<String> =
        (MmkvManager.decodeSettingsString(PREF_VPN_DNS) ?: DEFAULT_DNS)
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun getLocale(): Locale =
        MmkvManager.decodeSettingsString(PREF_LANGUAGE)?.takeIf { it.isNotBlank() && it != "auto" }
            ?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    // ── routing rulesets ──

    /** The presets by the index the UI hands over: 2 sends everything through, 4 keeps Russia and the LAN direct. */
    private fun preset(index: Int): JSONArray? = when (index) {
        2 -> JSONArray().put(rule("proxy", "port", JSONArray().put("0-65535")))
        4 -> JSONArray()
            .put(rule("direct", "ip", JSONArray().put("geoip:private").put("geoip:ru")))
            .put(rule("direct", "domain", JSONArray().put("geosite:category-ru")))
        else -> null
    }

    private fun rule(outboundTag: String, key: String, values: JSONArray) =
        JSONObject().put("type", "field").put("outboundTag", outboundTag).put(key, values)

    /** Installs the preset of the stored routing mode when no ruleset is stored yet. */
    fun initRoutingRulesets(context: Context) {
        if (MmkvManager.decodeSettingsString(PREF_ROUTING_RULESET) != null) return
        val global = MmkvManager.decodeSettingsString("pref_routing_mode") == "global"
        resetRoutingRulesetsFromPresets(context, if (global) 2 else 4)
    }

    /** Replaces the rulesets with preset [index]; an unknown index leaves them as they are. */
    fun resetRoutingRulesetsFromPresets(context: Context, index: Int) {
        val rules = preset(index) ?: return
        MmkvManager.encodeSettings(PREF_ROUTING_RULESET, rules.toString())
    }

    /** The stored routing rules (empty when none or unreadable). */
    fun routingRules(): JSONArray =
        runCatching { JSONArray(MmkvManager.decodeSettingsString(PREF_ROUTING_RULESET) ?: "[]") }.getOrDefault(JSONArray())

    /** Whether a rule sends private addresses direct, so the tunnel can leave the LAN out. */
    fun routingRulesetsBypassLan(): Boolean {
        val rules = routingRules()
        return (0 until rules.length()).any { i ->
            val r = rules.optJSONObject(i) ?: return@any false
            val ips = r.optJSONArray("ip") ?: return@any false
            r.optString("outboundTag") == "direct" && (0 until ips.length()).any { ips.optString(it) == "geoip:private" }
        }
    }

    // ── geo files ──

    /** Copies the geo files from the app's assets to the user asset folder, then writes the stamp. */
    fun initAssets(context: Context, assets: AssetManager) {
        val dir = File(Utils.userAssetPath(context)).apply { mkdirs() }
        val stampFile = File(dir, GeoAssets.STAMP)
        val stamp = runCatching { stampFile.readText() }.getOrNull()
        val names = GeoAssets.toCopy(GEO_FILES, stamp, GEO_VERSION) { File(dir, it).exists() }
        var all = true
        names.forEach { name ->
            try {
                assets.open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                all = false
                Log.w(AppConfig.TAG, "geo file $name not copied: ${e.message}")
            }
        }
        if (all) runCatching { stampFile.writeText(GEO_VERSION) }
    }
}
