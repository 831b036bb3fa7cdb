package ru.valvotra.vpn.domain.dr

import java.net.InetAddress
import okhttp3.Dns
import ru.valvotra.vpn.bootstrap.StaticDns

/**
 * An OkHttp [Dns] that reaches a host by its IP pin while the resolver's current winner
 * is the [DrTier.IP_PIN] candidate for that host.
 *
 * For that host the lookup is answered by a [StaticDns] built from
 * [DrEndpointResolver.seedFor]; every other lookup goes to [system].
 */
class DrResolvingDns(
    private val resolver: DrEndpointResolver,
    /** Resolver used for every lookup that is not answered from an IP pin. */
    private val system: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Read on every lookup; currentWinner may itself expire the winner and return the top
        // rung.
        val sink = resolver.currentWinner()
        if (sink.tier == DrTier.IP_PIN && sink.host.equals(hostname, ignoreCase = true)) {
            // If the pin yields no seed, the lookup falls through to the system resolver.
            resolver.seedFor(sink)?.let { seedPair -> return StaticDns.forSeed(seedPair).lookup(hostname) }
        }
        return system.lookup(hostname)
    }
}
