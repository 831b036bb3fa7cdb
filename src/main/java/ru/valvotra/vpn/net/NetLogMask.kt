package ru.valvotra.vpn.net

import okhttp3.HttpUrl

/** Shapes of links for logs and reports: the place stays, the values go. */
object NetLogMask {
    /** Scheme, host, port and path of [url]; each query value becomes "*", the fragment is dropped. */
    fun url(url: HttpUrl): String = buildString {
        append(url.scheme).append("://").append(url.host)
        if (url.port != HttpUrl.defaultPort(url.scheme)) append(':').append(url.port)
        append(url.encodedPath)
        if (url.querySize > 0) {
            append('?')
            append((0 until url.querySize).joinToString("&") { "${url.queryParameterName(it)}=*" })
        }
    }
}
