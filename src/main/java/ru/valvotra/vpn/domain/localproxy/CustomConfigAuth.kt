/*
 * Adds username and password auth to every inbound of a JSON config that is a socks inbound on the
 * given port. Whenever creds are null, the text is not a JSON object, there is no inbounds array,
 * or no inbound matches, it returns the raw text untouched with null creds. Applied.creds is
 * therefore non-null only when the returned text actually carries the credentials. On a match, the
 * whole tree is re-serialized.
 */
package ru.valvotra.vpn.domain.localproxy

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object CustomConfigAuth {

    private const val AUTH_PASSWORD = "password"
    private const val SOCKS = "socks"
    data class Applied(val raw: String, val creds: LocalSocksCredentials?)

    fun apply(raw: String, creds: LocalSocksCredentials?, socksPort: Int): Applied {
        if (creds == null) return Applied(raw, null)

        /**
         * Malformed JSON is not an error here; the config simply passes through without auth.
         */
        val root = try { JsonParser.parseString(raw) } catch (e: Exception) {
            return Applied(raw, null)
        }
        if (!root.isJsonObject) return Applied(raw, null)

        val inbounds = root.asJsonObject.get("inbounds")
            ?.takeIf { it.isJsonArray }?.asJsonArray ?: return Applied(raw, null)

        var matched = false
        for (el in inbounds) {
            if (!el.isJsonObject) continue
            val inbound = el.asJsonObject
            if (!isHevInbound(inbound, socksPort)) continue
            // If settings is missing or is not an object, a fresh object is put in its place.
            val settings = inbound.get("settings")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: JsonObject().also { inbound.add("settings", it) }
            settings.addProperty("auth", AUTH_PASSWORD)
            val account = JsonObject().apply {
                addProperty("user", creds.user)
                addProperty("pass", creds.pass)
            }
            // Any existing accounts array is replaced, so the given creds become the only account.
            settings.add("accounts", JsonArray().apply { add(account) })
            matched = true
        }
        if (!matched) return Applied(raw, null)

        val out = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root)
        return Applied(out, creds)
    }

    private fun isHevInbound(inbound: JsonObject, socksPort: Int): Boolean {
        val protocol = inbound.get("protocol")?.takeIf { it.isJsonPrimitive }?.asString
        if (protocol != SOCKS) return false
        val portEl = inbound.get("port")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        // The port may be a JSON number or a string. For example, " 1080 " trims to 1080, while a
        // non-numeric string or any other type never matches.
        val port = when {
            portEl == null -> null
            portEl.isNumber -> portEl.asInt
            portEl.isString -> portEl.asString.trim().toIntOrNull()
            else -> null
        }
        return port != null && port == socksPort
    }
}
