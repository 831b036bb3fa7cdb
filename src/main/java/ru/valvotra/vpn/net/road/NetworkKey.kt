/*
 * Builds a stable network key prefixed mobile, wifi or other; the private constructor makes the
 * three factories the only way to create one.
 */
package ru.valvotra.vpn.net.road

import java.security.MessageDigest

/**
 * Стабильный ключ текущей сети.
 */
@JvmInline
value class NetworkKey private constructor(val value: String) {
    companion object {
        /**
         * Keeps 16 of the 64 hex digits of the SHA-256 digest.
         */
        private const val WIFI_HASH_HEX_CHARS = 16

        fun mobile(mccMnc: String): NetworkKey = NetworkKey("mobile:${mccMnc.trim()}")

        fun wifi(gateway: String?, dnsServers: List<String>, domain: String?): NetworkKey {
            val g = gateway?.trim().orEmpty()
            // Trimmed and sorted, so the same DNS servers in any order give the same key.
            val d = dnsServers.map { it.trim() }.sorted().joinToString(",")
            val dom = domain.orEmpty().trim().lowercase()
            return NetworkKey(
                "wifi:" + MessageDigest.getInstance("SHA-256")
                    .digest(listOf(g, d, dom).joinToString("|").toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(WIFI_HASH_HEX_CHARS)
            )
        }

        fun other(transport: String): NetworkKey = NetworkKey("other:${transport.trim().lowercase()}")
    }
}
