package ru.valvotra.vpn.data.repository

/**
 * Формат (4 поля, разделитель "|"): atMs|planId|devices|methodId.
 * planId непустой; при любом ломаном поле decode возвращает null.
 */
internal data class ChargeMarker(val atMs: Long, val planId: String, val devices: Int, val methodId: Int) {
    /**
     * Example: ChargeMarker(1000, "p", 2, 3) encodes to "1000|p|2|3".
     */
    fun encode(): String = listOf(atMs, planId, devices, methodId).joinToString(SEPARATOR)

    companion object {
        private const val SEPARATOR = "|"

        fun decode(raw: String?): ChargeMarker? {
            raw ?: return null
            val parts = raw.split(SEPARATOR)
            // Exactly four parts are needed. A planId containing "|" yields more parts, so decode
            // returns null.
            if (parts.size != 4) return null
            val atMs = parts[0].toLongOrNull() ?: return null
            val planId = parts[1].takeIf { it.isNotBlank() } ?: return null
            val devices = parts[2].toIntOrNull() ?: return null
            val methodId = parts[3].toIntOrNull() ?: return null
            return ChargeMarker(atMs, planId, devices, methodId)
        }
    }
}
