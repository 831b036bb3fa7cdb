package ru.valvotra.vpn.domain.connection

import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import ru.valvotra.vpn.data.repository.ServerBodyStore
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.net.road.RoadGate

object SubscriptionDownload {

    // Header name shared with the server.
    const val SERVED_HEADER = "X-Valvotra-Served"

    // The body code this response carries, or null. Trusted only when the response came from one of our
    // own hosts, and only if the value passes ServerBodyStore's code check.
    internal fun servedOf(response: Response, isOurHost: (String) -> Boolean): String? {
        // This is the host of the final request after redirects, so a redirect off our hosts drops
        // the served header.
        val host = response.request.url.host
        if (!isOurHost(host)) return null
        return response.header(SERVED_HEADER)?.trim()?.takeIf { ServerBodyStore.isCode(it) }
    }

    fun fetch(client: OkHttpClient, url: String, userAgent: String, isOurHost: (String) -> Boolean): LiveSubscription? =
        answer(client, request(url, userAgent), isOurHost).live

    private class Answer(val live: LiveSubscription?, val source: SubSource)

    private fun request(url: String, userAgent: String): Request =
        Request.Builder().url(url).header("User-Agent", userAgent).get().build()

    /**
     * The response is closed by use; execute() blocks, and an I/O failure throws instead of
     * yielding a null answer.
     */
    private fun answer(client: OkHttpClient, request: Request, isOurHost: (String) -> Boolean): Answer =
        client.newCall(request).execute().use { response ->
            val source = sourceOf(response, isOurHost)
            /**
             * Only a 200 gives a body; other statuses give a null subscription but still report
             * the source.
             */
            val body = if (response.code == 200) response.body?.string() else null
            Answer(body?.let { LiveSubscription(it, source, servedOf(response, isOurHost)) }, source)
        }

    // Fetches through the road gate; when a mirror-served fetch yields no body, the gate climbs off the mirror.
    fun fetchOnRoads(client: OkHttpClient, url: String, userAgent: String, roads: RoadGate): LiveSubscription? =
        answer(client, request(url, userAgent), roads::isOurHost).let { answered ->
            if (answered.live == null && answered.source.viaMirror) roads.climbFromMirror()
            answered.live
        }

    // Judged from every response in the redirect chain, not just the last. The X-Valvotra-DR-Mode header is
    // read only from hops on our own hosts. When none of them carries one, the chain still counts as a mirror
    // if any hop went to the default DR host or carried a mirror-stamped X-Valvotra-Road header; such a mirror
    // verdict without a mode reads as MIRROR_UNKNOWN.
    internal fun sourceOf(response: Response, isOurHost: (String) -> Boolean): SubSource {
        // priorResponse walks back through the redirects, so the list holds the final response
        // first, then each earlier hop.
        val chain = generateSequence(response) { it.priorResponse }.toList()
        val modes = chain.filter { isOurHost(it.request.url.host) }
            .mapNotNull { it.header("X-Valvotra-DR-Mode")?.trim()?.lowercase(Locale.ROOT) }
        // A mode header from any of our hosts decides the verdict, even if another hop looks
        // mirror-like.
        if (modes.isNotEmpty()) return mirrorSource(modes)
        val viaMirror = chain.any { hop ->
            hop.request.url.host.equals(
                DrEndpointResolver.DEFAULT_DR_BASE.host, ignoreCase = true) ||
                hop.request.header("X-Valvotra-Road")?.startsWith(MIRROR_STAMP) == true
        }
        // modes is empty here, so a mirror verdict always reads as MIRROR_UNKNOWN.
        return if (viaMirror) mirrorSource(modes) else SubSource.DIRECT
    }

    /**
     * "dr" wins when both modes appear in the chain.
     */
    private fun mirrorSource(modes: List<String>): SubSource = when {
        "dr" in modes -> SubSource.MIRROR_SNAPSHOT
        "proxy" in modes -> SubSource.MIRROR_PROXY
        else -> SubSource.MIRROR_UNKNOWN
    }

    private const val MIRROR_STAMP = "D:" // prefix of X-Valvotra-Road on requests sent via the mirror
}
