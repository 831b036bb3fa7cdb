package ru.valvotra.vpn.net.road

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Паспорт дороги как ворота к bearer-у: запрос с пинами идёт дальше, только если [RoadIdentity]
 * доказал идентичность. Иначе пропускается лишь GET заметки по [notePath] без запроса, и то без
 * заголовка _Authorization_.
 */
class RoadIdentityInterceptor(
    private val gate: RoadGate,
    private val notePath: String,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Gate pins come first. Next, our request to an IP literal gets an empty set, which can
        // never be proven. Everything else passes unchecked.
        val pins = gate.ipRoadPins(request.url.host, request.url.port)
            ?: unprovenIfOurs(request)
            ?: return chain.proceed(request)
        // chain.connection() is null in an application interceptor, so these checks only pass when
        // installed as a network interceptor.
        if (RoadIdentity.proven(pins, chain.connection()?.handshake())) return chain.proceed(request)
        if (!isNoteFetch(request)) throw RoadIdentityException(request.url.host)
        // The note fetch still goes out, but without Authorization, so no bearer reaches an
        // unproven server.
        return chain.proceed(request.newBuilder().removeHeader(AUTHORIZATION).build())
    }

    /** Наш запрос на IP-литерал без пинов дороги: проверять нечем, пустой набор пинов. */
    private fun unprovenIfOurs(request: Request): Set<String>? {
        // A request counts as ours when it carries Authorization or X-Valvotra-Road.
        if (request.header(AUTHORIZATION) == null && request.header("X-Valvotra-Road") == null) return null
        if (!RoadBook.isIpLiteral(request.url.host)) return null
        return emptySet()
    }

    /**
     * Any query, even an empty one, rules out a note fetch. The path is compared in its encoded
     * form.
     */
    private fun isNoteFetch(request: Request): Boolean = request.method == "GET" &&
        request.url.encodedPath == notePath &&
        request.url.encodedQuery == null

    private companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
