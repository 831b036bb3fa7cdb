package ru.valvotra.vpn.net.road

import java.net.InetAddress
import okhttp3.Dns
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.bootstrap.StaticDns

/**
 * DNS дорог: для текущей дороги `P` с тем же хостом — адрес из её пина, иначе — [system].
 */
class RoadDns(
    private val current: () -> Road?,
    private val system: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val road = current()
        // Only a current P road for this exact host, ignoring case, uses its pin. Every other
        // hostname goes to system DNS.
        if (road != null && road.kind == RoadKind.P && road.host.equals(hostname, ignoreCase = true)) {
            // A pin that doesn't parse falls through to the system lookup below.
            road.ipPin?.let { IpSeedPair.ofLiteral(it, road.host) }?.let { return StaticDns.forSeed(it).lookup(road.host) }
        }
        return system.lookup(hostname)
    }
}
