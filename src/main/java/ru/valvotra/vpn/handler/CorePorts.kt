package ru.valvotra.vpn.handler

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import ru.valvotra.vpn.util.JsonUtil

/**
 * The core's local listening port, kept for the session once chosen.
 */
object CorePorts {
    /**
     * Zero means no port is chosen for the session. It is volatile so that a port chosen on one
     * thread is seen by readers on others.
     */
    @Volatile
    private var session = 0

    /**
     * The session's port if one was chosen, else [configured].
     */
    fun socks(configured: Int): Int = session.takeIf { it > 0 } ?: configured

    /**
     * Keeps the session's port while it is free, else the configured one if it is valid and free,
     * else an ephemeral one. The result becomes the session's port.
     */
    fun choose(
        configured: Int,
        host: String,
        free: (String, Int) -> Boolean = ::bindable,
        any: (String) -> Int = ::ephemeral,
    ): Int {
        val current = session
        val chosen = when {
            // The session's port is kept while it can still be bound, so a restart stays on the
            // same port.
            current > 0 && free(host, current) -> current
            // A configured port outside 1..65535, or one already bound, makes the system pick a
            // port.
            !valid(configured) || !free(host, configured) -> any(host)
            else -> configured
        }
        session = chosen
        return chosen
    }

    /**
     * Moves to an ephemeral port, asking once more if the first one equals [taken].
     */
    fun moveOff(taken: Int, host: String, any: (String) -> Int = ::ephemeral): Int {
        // Only one more pick is asked for; a second pick equal to [taken] is still used.
        val chosen = any(host).let { if (it == taken) any(host) else it }
        session = chosen
        return chosen
    }

    /**
     * Drops the session's port.
     */
    fun forget() {
        session = 0
    }

    /**
     * Whether a start error says that the port is already in use.
     */
    fun taken(error: String?): Boolean =
        error != null && (error.contains("address already in use") || error.contains("failed to listen"))

    /**
     * Starts the core; if the port is taken and no stop came in between, moves the port once and starts again.
     */
    fun startOrMove(start: () -> Unit, move: () -> Boolean, stopMark: () -> Long) {
        // The mark is read before the start, so a stop that comes during the start shows up as a
        // changed mark.
        val deployed = stopMark()
        try {
            start()
        } catch (e: Exception) {
            // Other errors, or a stop in between, go to the caller as they are. The start is
            // retried at most once.
            if (!taken(e.message) || stopMark() != deployed) throw e
            if (!move()) throw e
            start()
        }
    }

    /**
     * Points the inbounds listening on [from] to [to]. Returns [raw] unchanged when it is not a JSON object,
     * has no inbounds array or no inbound matches.
     */
    fun retarget(raw: String, from: Int, to: Int): String {
        if (from == to) return raw
        val conf = try {
            JsonParser.parseString(raw)?.takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        } ?: return raw
        val inbounds = conf.get("inbounds") ?.takeIf { it.isJsonArray } ?.asJsonArray ?: return raw
        var moved = false
        inbounds.forEach { element ->
            val inbound = element.takeIf { it.isJsonObject } ?.asJsonObject ?: return@forEach
            if (portOf(inbound) == from) {
                inbound.addProperty("port", to)
                moved = true
            }
        }
        // The config is re-serialized only when a port changed; if serializing gives null, [raw]
        // is kept.
        return if (!moved) raw else JsonUtil.toJsonPretty(conf) ?: raw
    }

    /**
     * The inbound's port, given as a number or as a numeric string.
     */
    private fun portOf(inbound: JsonObject): Int? {
        val port = inbound.get("port") ?.takeIf { it.isJsonPrimitive } ?.asJsonPrimitive ?: return null
        // A string such as " 1080 " gives 1080. A non-numeric string gives null, so that inbound
        // never matches.
        return if (port.isNumber) port.asInt else port.asString.trim().toIntOrNull()
    }

    /**
     * Whether [port] on [host] can be bound right now.
     */
    fun bindable(host: String, port: Int): Boolean = try {
        // `use` closes the socket before returning, so another process can still bind the port
        // before the core does.
        ServerSocket().use { it.bind(InetSocketAddress(host, port)) }
        true
    } catch (e: IOException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    /**
     * A free port on [host], picked by the system.
     */
    fun ephemeral(host: String): Int =
        ServerSocket().use {
            it.bind(InetSocketAddress(host, 0))
            // The port is read before `use` closes the socket.
            it.localPort
        }

    private fun valid(port: Int) = port in 1..65535
}
