package ru.valvotra.vpn.net.road

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Запросы к хосту текущей дороги вида T или G отправляет через локальный
 * HTTP-прокси, если он есть. Остальные запросы идут через [fallback]
 * (по умолчанию системный селектор) или напрямую.
 */
class RoadProxySelector(
    private val current: () -> Road?,
    private val localProxy: () -> InetSocketAddress?,
    private val fallback: () -> ProxySelector? = { ProxySelector.getDefault() },
) : ProxySelector() {

    override fun select(uri: URI?): List<Proxy> {
        val road = current()
        val host = uri?.host
        // The host match ignores case.
        if (road != null && (road.kind == RoadKind.T || road.kind == RoadKind.G) && host != null &&
            road.host.equals(host, ignoreCase = true)
        ) {
            val address = localProxy()
            // With no local proxy, even T and G roads go through the fallback.
            if (address != null) return listOf(Proxy(Proxy.Type.HTTP, address))
        }
        // Сам себя как запасной селектор не вызывает
        return fallback()?.takeIf { it !== this }?.select(uri) ?: listOf(Proxy.NO_PROXY)
    }

    // Failures are passed on only to a fallback that is not this selector.
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        fallback()?.takeIf { it !== this }?.connectFailed(uri, sa, ioe)
    }
}
