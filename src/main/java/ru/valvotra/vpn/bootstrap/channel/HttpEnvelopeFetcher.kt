package ru.valvotra.vpn.bootstrap.channel

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Blocking GET of a manifest envelope: the body bytes of a 2xx answer, else null. */
object HttpEnvelopeFetcher {
    fun get(client: OkHttpClient, url: String, userAgent: String?, timeoutMs: Long): ByteArray? =
        runCatching {
            val request = Request.Builder().url(url).get()
                .apply { if (userAgent != null) header("User-Agent", userAgent) }
                .build()
            client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                .newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes()?.takeIf { it.isNotEmpty() } else null
                }
        }.getOrNull()
}
