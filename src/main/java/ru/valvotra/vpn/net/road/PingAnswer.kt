/*
 * Classifies an HTTP ping response: only a 2xx reply whose JSON object has svc equal to the
 * expected marker counts as our server, and its string entries under f become the feature set;
 * anything else is NotUs.
 */
package ru.valvotra.vpn.net.road

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Как отличить наш ответ от чужого 200. */
object PingAnswer {
    private const val SVC = "valvotra"
    const val PATH = "/api/web/ping"

    private val json = Json { ignoreUnknownKeys = true }

    fun judge(httpCode: Int, body: String?): ProbeResult {
        if (httpCode !in 200..299 || body.isNullOrBlank()) return ProbeResult.NotUs
        // Malformed JSON or a non-object top level is NotUs, not an error.
        val obj = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: return ProbeResult.NotUs
        val svc = (obj["svc"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (svc != SVC) return ProbeResult.NotUs
        val features = (obj["f"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            .toSet()
        return ProbeResult.Us(features)
    }
}
