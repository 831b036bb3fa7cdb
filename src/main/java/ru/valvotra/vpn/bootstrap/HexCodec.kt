package ru.valvotra.vpn.bootstrap

/**
 * Hex string decoder. The input must have even length and every character
 * must be a hex digit as accepted by `Character.digit(_, 16)`.
 */
object HexCodec {
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "hex string must have even length" }
        val out = ByteArray(hex.length / 2)
        var i = 0
        var j = 0
        while (i < hex.length) {
            val hi = Character.digit(hex[i], 16)
            val lo = Character.digit(hex[i + 1], 16)
            require(hi >= 0 && lo >= 0) { "invalid hex digit at index $i" }
            out[j++] = ((hi shl 4) or lo).toByte()
            i += 2
        }
        return out
    }
}
