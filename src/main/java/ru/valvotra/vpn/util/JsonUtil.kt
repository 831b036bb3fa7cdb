/*
 * One shared Gson with pretty printing and HTML escaping turned off serves all three calls, so
 * characters such as < and = stay literal in the output.
 */
package ru.valvotra.vpn.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

object JsonUtil {
    private val pretty = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    fun toJson(src: Any?): String = pretty.toJson(src)

    /** Indented JSON of [src]; null when it cannot be written. */
    fun toJsonPretty(src: JsonObject?): String? =
        src?.let { runCatching { pretty.toJson(it) }.getOrNull() }

    fun <T> fromJson(json: String?, cls: Class<T>): T? =
        json?.let { runCatching { pretty.fromJson(it, cls) }.getOrNull() }
}
