/*
 * Turns subscription text into stored profiles and builds a runnable core config from one. Text
 * starting with { or [ becomes CUSTOM profiles that keep their raw JSON, while vless lines become
 * link profiles. For a CUSTOM profile, config building adjusts the stored JSON's ports and auth.
 * For a link profile, it builds a fresh V2rayConfig with SOCKS and HTTP inbounds, a VLESS outbound
 * decoded from the link, and a direct outbound.
 */
package ru.valvotra.vpn.handler

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ru.valvotra.vpn.domain.localproxy.CustomConfigAuth
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthPolicy
import ru.valvotra.vpn.domain.localproxy.LocalSocksCredentials
import ru.valvotra.vpn.dto.ProfileItem
import ru.valvotra.vpn.dto.V2rayConfig
import ru.valvotra.vpn.util.Utils

/** Imports subscription bodies into profiles and writes the core config of a profile. */
object AngConfigManager {
    private const val VLESS = "vless://"

    /**
     * Imports the profiles of [server] (share links one a line, possibly Base64, or one or a list
     * of full core configs) for subscription [subid]. Without [append] the subscription's old
     * profiles go first. Returns how many were imported, and 0.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        val text = server?.trim().orEmpty()
        // An empty or null body returns before anything is removed, so the subscription's old
        // profiles stay in place.
        if (text.isEmpty()) return 0 to 0
        if (!append) {
            MmkvManager.decodeServerList()
                .filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == subid }
                .forEach { MmkvManager.removeServer(it) }
        }
        // Text that contains a scheme separator or starts like JSON is used as is; anything else
        // goes through Utils.decode first.
        val plain = if (text.contains("://") || text.startsWith("{") || text.startsWith("[")) text else Utils.decode(text)
        val count = if (plain.startsWith("{") || plain.startsWith("[")) importCustom(plain, subid)
        else plain.lines().count { importLink(it.trim(), subid) }
        // The second element of the pair is always 0 here.
        return count to 0
    }

    private fun importCustom(json: String, subid: String): Int {
        val root = runCatching { JsonParser.parseString(json) }.getOrNull() ?: return 0
        // Non-object elements of an array are dropped, and the count returned is the number of
        // configs kept.
        val configs = if (root.isJsonArray) root.asJsonArray.filter { it.isJsonObject } else listOf(root)
        configs.forEach { element ->
            val conf = element.asJsonObject
            val (host, port) = firstServer(conf)
            val item = ProfileItem(
                configType = ProfileItem.CUSTOM,
                subscriptionId = subid,
                remarks = conf.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString ?: host.orEmpty(),
                server = host,
                serverPort = port,
            )
            // The empty guid makes MmkvManager create a fresh one, and the raw JSON is then stored
            // under that same guid right after the profile entry.
            val guid = MmkvManager.encodeServerConfig("", item)
            MmkvManager.encodeServerRaw(guid, Gson().toJson(conf))
        }
        return configs.size
    }

    /** The address and port of the first outbound that names a server. */
    private fun firstServer(conf: JsonObject): Pair<String?, String?> {
        conf.getAsJsonArray("outbounds")?.forEach { ob ->
            val settings = ob.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonObject("settings") ?: return@forEach
            // vnext is checked before servers. An outbound lacking both, or whose first entry is
            // not an object, is skipped and the search moves on.
            val entry = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))
                ?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            // A numeric port is read back as text, so 443 comes out as "443".
            return entry.get("address")?.asString to entry.get("port")?.asString
        }
        return null to null
    }

    private fun importLink(line: String, subid: String): Boolean {
        if (!line.startsWith(VLESS)) return false
        val uri = runCatching { Uri.parse(line) }.getOrNull() ?: return false
        val host = uri.host?.removePrefix("[")?.removeSuffix("]")
        if (host.isNullOrEmpty() || uri.port <= 0 || uri.userInfo.isNullOrEmpty()) return false
        val item = ProfileItem(
            configType = "VLESS",
            subscriptionId = subid,
            remarks = Utils.urlDecode(uri.fragment ?: host),
            server = host,
            serverPort = uri.port.toString(),
            link = line,
        )
        MmkvManager.encodeServerConfig("", item)
        return true
    }

    /**
     * The core config of profile [guid] with its SOCKS inbound on [socksPort] (the HTTP one on the
     * next port) and password auth with [creds] when given, with the credentials it really uses;
     * null when the profile does not read.
     */
    fun coreConfig(guid: String, socksPort: Int, creds: LocalSocksCredentials?): CustomConfigAuth.Applied? {
        val item = MmkvManager.decodeServerConfig(guid) ?: return null
        if (item.configType == ProfileItem.CUSTOM) {
            // A CUSTOM profile with no raw JSON stored yields null.
            val raw = MmkvManager.decodeServerRaw(guid) ?: return null
            return CustomConfigAuth.apply(CorePorts.retarget(raw, SettingsManager.configuredSocksPort(), socksPort), creds, socksPort)
        }
        val uri = Uri.parse(item.link ?: return null)
        val config = V2rayConfig()
        val listen = SettingsManager.socksListenHost()
        val socksSettings = V2rayConfig.InboundBean.InSettingsBean(auth = "noauth", udp = true)
        // The inbound starts as noauth with UDP on, and LocalSocksAuthPolicy.applyTo then adjusts
        // these settings from creds.
        LocalSocksAuthPolicy.applyTo(socksSettings, creds)
        config.inbounds.add(V2rayConfig.InboundBean("socks", socksPort, "socks", listen, socksSettings))
        // The HTTP inbound takes the next port up, e.g. socksPort 10808 gives 10809, and it
        // carries no settings.
        config.inbounds.add(V2rayConfig.InboundBean("http", socksPort + 1, "http", listen))
        config.outbounds.add(vlessOutbound(uri, item))
        config.outbounds.add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
        // The rules are rebuilt by printing SettingsManager.routingRules() to text and reparsing
        // it into a Gson array.
        config.routing.rules = JsonParser.parseString(SettingsManager.routingRules().toString()).asJsonArray
        return CustomConfigAuth.Applied(Gson().toJson(config), creds)
    }

    private fun vlessOutbound(uri: Uri, item: ProfileItem): JsonObject {
        // q returns "" for a missing parameter, so each default below applies both when a
        // parameter is absent and when it is empty.
        val q = { name: String -> uri.getQueryParameter(name).orEmpty() }
        val user = JsonObject().apply {
            addProperty("id", uri.userInfo)
            addProperty("encryption", q("encryption").ifEmpty { "none" })
            if (q("flow").isNotEmpty()) addProperty("flow", q("flow"))
        }
        val server = JsonObject().apply {
            addProperty("address", item.server)
            // A missing or non-numeric stored port falls back to 443.
            addProperty("port", item.serverPort?.toIntOrNull() ?: 443)
            add("users", JsonArray().apply { add(user) })
        }
        val stream = JsonObject().apply {
            addProperty("network", q("type").ifEmpty { "tcp" })
            addProperty("security", q("security").ifEmpty { "none" })
            // Reality settings are written only when security is exactly "reality". Missing sni,
            // fp, pbk or sid values become empty strings.
            if (q("security") == "reality") {
                add("realitySettings", JsonObject().apply {
                    addProperty("serverName", q("sni"))
                    addProperty("fingerprint", q("fp"))
                    addProperty("publicKey", q("pbk"))
                    addProperty("shortId", q("sid"))
                })
            }
            // The check uses the raw type, so a link without a type gets network "tcp" and no
            // xhttpSettings.
            if (q("type") == "xhttp") {
                add("xhttpSettings", JsonObject().apply {
                    addProperty("path", q("path"))
                    addProperty("host", q("host"))
                    addProperty("mode", q("mode"))
                })
            }
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "vless")
            add("settings", JsonObject().apply { add("vnext", JsonArray().apply { add(server) }) })
            add("streamSettings", stream)
        }
    }
}
