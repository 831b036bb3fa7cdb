/*
 * Adds a routing rule that sends the ru, su and xn--p1ai domain zones to the outbound tagged
 * "direct" in a JSON config string. apply returns the input unchanged if it is not a JSON object,
 * has no such outbound or already has a rule naming a zone. Otherwise it inserts the rule and
 * re-serializes the document.
 */
package ru.valvotra.vpn.domain.perapp

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

object RuZoneInsurance {
    private const val DIRECT = "direct"
    val ZONES: List<String> = listOf("domain:ru", "domain:su", "domain:xn--p1ai")
    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun apply(raw: String): String {
        val root = runCatching { JsonParser.parseString(raw) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return raw
        if (!hasDirectOutbound(root)) return raw
        // A missing routing object or rules array is created here, so the zone rule still lands in
        // the document.
        val routing = root.objectOrNull("routing") ?: JsonObject()
        val rules = routing.arrayOrNull("rules") ?: JsonArray()
        // Already present — leave the document alone.
        if (rules.any { it.isJsonObject && it.asJsonObject.namesAZone() }) return raw

        val out = JsonArray()
        // Inserting before the first catch-all keeps the zone rule reachable: rules [A, catch-all,
        // B] become [A, zone, catch-all, B]. With no catch-all, pin is -1 and the rule is appended
        // at the end.
        val pin = firstCatchAll(rules)
        rules.forEachIndexed { i, rule ->
            if (i == pin) out.add(zoneRule())
            out.add(rule)
        }
        if (pin < 0) out.add(zoneRule())
        routing.add("rules", out)
        root.add("routing", routing)
        // The output is pretty-printed without HTML escaping, so even rules that were not touched
        // come back reformatted.
        return gson.toJson(root)
    }

    // Index of the first rule that matches everything: no keys besides metadata, or only a full port range.
    private fun firstCatchAll(rules: JsonArray): Int {
        val meta = setOf("type", "outboundTag", "balancerTag", "remarks", "network", "ruleTag")
        rules.forEachIndexed { i, rule ->
            if (!rule.isJsonObject) return@forEachIndexed
            val obj = rule.asJsonObject
            val matchKeys = obj.keySet() - meta
            val port = obj.stringOrNull("port")
            // {"type":"field","port":"1-65535","outboundTag":"x"} counts as a catch-all, while a
            // port of "443" does not.
            if (matchKeys.isEmpty() || (matchKeys == setOf("port") && port in setOf("0-65535", "1-65535"))) return i
        }
        return -1
    }

    private fun zoneRule(): JsonObject = JsonObject().apply {
        addProperty("type", "field")
        addProperty("outboundTag", DIRECT)
        add("domain", JsonArray().apply { ZONES.forEach { add(JsonPrimitive(it)) } })
    }

    private fun hasDirectOutbound(json: JsonObject): Boolean =
        json.arrayOrNull("outbounds")?.any { it.isJsonObject && it.asJsonObject.stringOrNull("tag") == DIRECT } == true

    // Exact names only, not an endsWith scan.
    private fun JsonObject.namesAZone(): Boolean =
        arrayOrNull("domain")?.any { it.isJsonPrimitive && it.asString.trim() in ZONES } == true

    private fun JsonObject.objectOrNull(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.arrayOrNull(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
    private fun JsonObject.stringOrNull(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
}
