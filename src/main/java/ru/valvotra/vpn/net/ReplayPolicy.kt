package ru.valvotra.vpn.net

import okhttp3.Request

/**
 * Which requests may be sent again on another road after a break or a gateway error: those whose
 * method is idempotent (RFC 9110 §9.2.2), so a second delivery changes nothing on the server.
 */
object ReplayPolicy {
    private val IDEMPOTENT_METHODS = setOf("GET", "HEAD", "OPTIONS", "TRACE", "PUT", "DELETE")

    fun mayReplayOnNewRoad(request: Request): Boolean = request.method in IDEMPOTENT_METHODS
}
