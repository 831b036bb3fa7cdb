/*
 * Renders Params as the tunnel's YAML config text, line by line, in three sections: tunnel, socks5
 * and misc. For example, mtu 1500 yields the line "  mtu: 1500". The ipv6 line and the username
 * and password lines appear only when those values are non-null. UDP mode and log level are fixed.
 */
package ru.valvotra.vpn.domain.localproxy

object HevSocks5ConfigBuilder {

    data class Params(
        val mtu: Int,
        val ipv4: String,
        val ipv6: String?,
        val socksPort: Int,
        val socksAddress: String,
        val creds: LocalSocksCredentials?,
        val tcpTimeoutMs: Int,
        val udpTimeoutMs: Int,
    )

    fun build(params: Params): String = buildString {
        appendLine("tunnel:")
        appendLine("  mtu: ${params.mtu}")
        appendLine("  ipv4: ${params.ipv4}")
        if (params.ipv6 != null) appendLine("  ipv6: '${params.ipv6}'")
        appendLine("socks5:")
        appendLine("  port: ${params.socksPort}")
        appendLine("  address: ${params.socksAddress}")
        appendLine("  udp: 'udp'")
        /**
         * Credentials are written verbatim inside single quotes, with no escaping applied to them.
         */
        params.creds?.let {
            appendLine("  username: '${it.user}'")
            appendLine("  password: '${it.pass}'")
        }
        appendLine("misc:")
        appendLine("  tcp-read-write-timeout: ${params.tcpTimeoutMs}")
        appendLine("  udp-read-write-timeout: ${params.udpTimeoutMs}")
        appendLine("  log-level: warn")
    }
}
