/*
 * Turns a payment record into a pipe-joined string of seven fields and back: encode writes the
 * fields in constructor order, and decode splits and checks them.
 */
package ru.valvotra.vpn.data.repository

/**
 * A payment record stored as a pipe-separated string. A blank serverExpiresAt
 * decodes to null.
 */
data class SuccessDebt(
    val paymentId: String,
    val atMs: Long,
    val planLabel: String,
    val devices: Int,
    val amount: Int,
    val days: Int,
    val serverExpiresAt: String? = null,
) {
    /**
     * A null serverExpiresAt becomes an empty last field, so there are still seven fields, e.g.
     * "p1|1000|M|2|300|30|".
     */
    fun encode(): String = listOf<Any?>(
        paymentId, atMs, planLabel, devices, amount, days, serverExpiresAt.orEmpty(),
    ).joinToString("|")

    companion object {
        fun decode(raw: String?): SuccessDebt? {
            val parts = raw?.split("|") ?: return null
            // Any other count is rejected, including one caused by a pipe inside a field.
            if (parts.size != 7) return null
            // Each `?: return null` inside the arguments stops decode on a blank id or label or on
            // a non-numeric number.
            return SuccessDebt(
                paymentId = parts[0].takeIf { it.isNotBlank() } ?: return null,
                atMs = parts[1].toLongOrNull() ?: return null,
                planLabel = parts[2].takeIf { it.isNotBlank() } ?: return null,
                devices = parts[3].toIntOrNull() ?: return null,
                amount = parts[4].toIntOrNull() ?: return null,
                days = parts[5].toIntOrNull() ?: return null,
                serverExpiresAt = parts[6].takeIf { it.isNotBlank() },
            )
        }
    }
}
