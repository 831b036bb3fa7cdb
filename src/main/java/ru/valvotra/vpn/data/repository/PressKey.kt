package ru.valvotra.vpn.data.repository

/**
 * A key plus the time in milliseconds it was recorded, persisted as
 * `key|atMs`.
 */
data class PressKey(val key: String, val atMs: Long) {
    fun encode(): String = listOf(key, atMs).joinToString("|")

    companion object {
        fun decode(raw: String?): PressKey? {
            // A key containing "|" splits into more than two parts, so "a|b|5" decodes to null and
            // never round-trips.
            val parts = raw?.split("|") ?: return null
            if (parts.size != 2) return null
            val key = parts[0].takeIf { it.isNotBlank() } ?: return null
            val atMs = parts[1].toLongOrNull() ?: return null
            return PressKey(key, atMs)
        }
    }
}
