package ru.valvotra.vpn.bootstrap

/**
 * A `(ip_literal, hostname)` pair.
 */
data class IpSeedPair(
    val ip: String,
    val host: String,
) {
    companion object {
        /**
         * Parse a comma-separated list of `ip|host` pairs.
         *
         * Empty input yields an empty list. Malformed entries are silently
         * skipped so a single bad entry doesn't poison the whole list.
         */
        fun parseList(raw: String): List<IpSeedPair> =
            raw.split(',').mapNotNull { entry ->
                val parts = entry.split('|')
                if (parts.size != 2) {
                    null
                } else {
                    ofLiteral(parts[0], parts[1])
                }
            }

        /**
         * Builds a pair only when the trimmed `ip` is a numeric IP literal and
         * both parts are non-empty; anything else yields null.
         */
        internal fun ofLiteral(ip: String, host: String): IpSeedPair? {
            val trimmedIp = ip.trim()
            val trimmedHost = host.trim()
            if (trimmedIp.isEmpty() || trimmedHost.isEmpty()) return null
            if (!isLiteralIp(trimmedIp)) return null
            return IpSeedPair(ip = trimmedIp, host = trimmedHost)
        }

        private fun isLiteralIp(candidate: String): Boolean {
            // A candidate containing ':' is checked as an IPv6 literal, anything
            // else as a strict IPv4 dotted quad.
            if (candidate.contains(':')) return isIpv6LiteralCandidate(candidate)
            return isStrictDottedQuad(candidate)
        }

        private fun isIpv6LiteralCandidate(candidate: String): Boolean {
            for (ch in candidate) {
                if (!isIpv6LiteralChar(ch)) return false
            }
            val first = candidate.first()
            return first == '[' || first == ':' || isAsciiHexDigit(first)
        }

        private fun isIpv6LiteralChar(c: Char): Boolean =
            isAsciiHexDigit(c) || c == ':' || c == '.' || c == '%' || c == '[' || c == ']'

        /** Strict dotted-quad IPv4 — each octet a literal 0–255 (no leading zeros,
         * no sign, no whitespace). */
        private fun isStrictDottedQuad(candidate: String): Boolean {
            val parts = candidate.split('.')
            if (parts.size != 4) return false
            return parts.all { part ->
                part.isNotEmpty() &&
                    part.length <= 3 &&
                    part.all { it in '0'..'9' } &&
                    (part.length == 1 || part.first() != '0') &&
                    part.toInt() in 0..255
            }
        }

        private fun isAsciiHexDigit(c: Char): Boolean =
            (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
    }
}
