package ru.valvotra.vpn.chat

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvotra.vpn.net.road.PingAnswer
import ru.valvotra.vpn.net.road.ProbeResult

/**
 * ChatFeatures answers one question for the chat layer: does the stub offer chunked attachment
 * uploads ([CHUNK_FEATURE]) right now?
 */
class ChatFeatures(
    private val client: OkHttpClient,
    /** Builds the full API URL for a path. */
    private val apiUrl: (String) -> HttpUrl,
    /** When set, chunks are never offered, whatever the stub advertises. */
    private val switchedOff: () -> Boolean = { false },
    /** What the stub last declared. Consulted ONLY when the ping cannot be completed. */
    private val known: () -> Set<String> = { emptySet() },
) {

    /** True when the stub's /ping answer advertises [CHUNK_FEATURE]. If the ping fails, a
     *  remembered [CHUNK_FEATURE] stands in for it; with nothing remembered an [IOException]
     *  is thrown. */
    fun chunksOffered(): Boolean {
        // The switch overrides both the ping answer and the remembered features, and no request is
        // made.
        if (switchedOff()) return false
        var reason: Exception? = null
        try {
            val request = Request.Builder().url(apiUrl("/api/web/ping")).get()
                .header("Cache-Control", "no-cache")
                .build()
            // Only a bounded prefix of the body is read.
            client.newCall(request).execute().use { resp ->
                val p = PingAnswer.judge(resp.code, resp.peekBody(MAX_PING_BYTES).string())
                // A completed ping that is not from the stub, or lacks the feature, is a definite
                // false; remembered features are not consulted.
                return p is ProbeResult.Us && p.features.contains(CHUNK_FEATURE)
            }
        } catch (e: Exception) {
            // Any exception, not only IOException, is kept as the cause and leads to the fallback.
            reason = e
        }
        // The ping failed: fall back to what the stub declared before.
        if (known().contains(CHUNK_FEATURE)) return true
        // With nothing remembered, an IOException is thrown rather than false, so an unknown
        // answer stays distinct from not offered.
        throw IOException("/ping not answered", reason)
    }

    companion object {
        const val CHUNK_FEATURE = "chunk1"

        /** Upper bound on the /ping body that is read. */
        private const val MAX_PING_BYTES = 4_096L
    }

}
