/*
 * Checks whether traffic flows through the core by sending GET requests over its local SOCKS proxy
 * on 127.0.0.1. ours passes when PingAnswer judges the server's ping answer as Us, and neutral
 * passes on HTTP 204 from a public connectivity check. Each request runs on the IO dispatcher with
 * a fresh client and a 4-second call timeout.
 */
package ru.valvotra.vpn.net.traffic

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvotra.vpn.domain.connection.TrafficProbe
import ru.valvotra.vpn.net.road.PingAnswer
import ru.valvotra.vpn.net.road.ProbeResult

/**
 * Asks through the core's local SOCKS port: [ours] whether our server's ping answers as ours,
 * [neutral] whether a neutral host's connectivity check answers.
 */
class CoreTrafficProbe(
    private val socksPort: () -> Int,
    private val pingUrl: () -> HttpUrl,
) : TrafficProbe {

    override suspend fun ours(): Boolean = get(pingUrl().toString()) { code, body ->
        PingAnswer.judge(code, body) is ProbeResult.Us
    }

    override suspend fun neutral(): Boolean = get(NEUTRAL_URL) { code, _ -> code == 204 }

    /**
     * socksPort and pingUrl are read on every call, so a port that has moved is picked up. A
     * connection failure or timeout is thrown from execute to the caller and is not turned into
     * false.
     */
    private suspend fun get(url: String, judge: (Int, String?) -> Boolean): Boolean =
        withContext(Dispatchers.IO) {
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort())))
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            // peekBody reads at most MAX_BODY bytes, so a longer body is judged on its first 4096
            // bytes only.
            client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
                .execute().use { judge(it.code, it.peekBody(MAX_BODY).string()) }
        }

    companion object {
        const val NEUTRAL_URL = "https://www.gstatic.com/generate_204"
        const val TIMEOUT_MS = 4_000L
        private const val MAX_BODY = 4096L
    }
}
