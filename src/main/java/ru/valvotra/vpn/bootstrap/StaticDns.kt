/*
 * Resolves hostnames from a fixed pin table, matching them case-insensitively, and passes any
 * other name to a delegate resolver, which is the system resolver by default. forSeed pins a
 * single host to a single IP and uses a delegate that throws, so no unpinned name is resolved.
 */
package ru.valvotra.vpn.bootstrap

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class StaticDns(
    pins: Map<String, List<InetAddress>>,
    private val delegate: Dns = Dns.SYSTEM,
) : Dns {
    private val normalizedPins: Map<String, List<InetAddress>> =
        pins.entries.associate { (host, ips) -> host.lowercase() to ips.toList() }

    override fun lookup(hostname: String): List<InetAddress> {
        val pinned = normalizedPins[hostname.lowercase()]
        return pinned ?: delegate.lookup(hostname)
    }

    companion object {
        fun forSeed(pair: IpSeedPair): StaticDns = StaticDns(
            pins = mapOf(pair.host to listOf(InetAddress.getByName(pair.ip))),
            delegate = RefusingDns,
        )

        private object RefusingDns : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                throw UnknownHostException(
                    "StaticDns(seed): fail-closed — refusing to resolve non-pinned host " +
                        "'$hostname' on the DNS-free path",
                )
        }
    }
}
