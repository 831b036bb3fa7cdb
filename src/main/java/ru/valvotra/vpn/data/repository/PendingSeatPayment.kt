/*
 * Holds a pending seat-upgrade payment and converts it to and from one pipe-separated line, the
 * form stored by encodeSeatQueue and read by decodeSeatQueue.
 */
package ru.valvotra.vpn.data.repository

/** Зависший доплатный чек мест: число мест до и после, сумма в рублях и время. */
data class PendingSeatPayment(
    val paymentId: String,
    val before: Int,
    val after: Int,
    val amountRub: Int,
    val atMs: Long,
) {
    fun encode(): String = listOf(paymentId, before, after, amountRub, atMs).joinToString("|")

    companion object {
        fun decode(raw: String?): PendingSeatPayment? {
            if (raw == null) return null
            val parts = raw.split("|")
            // Exactly five fields are required, and a blank id or a non-numeric number makes
            // decode return null; for example, "s1|2|5|300|1000" round-trips, while "s1|2|5|300"
            // is rejected.
            if (parts.size != 5) return null
            return PendingSeatPayment(
                paymentId = parts[0].takeIf { it.isNotBlank() } ?: return null,
                before = parts[1].toIntOrNull() ?: return null,
                after = parts[2].toIntOrNull() ?: return null,
                amountRub = parts[3].toIntOrNull() ?: return null,
                atMs = parts[4].toLongOrNull() ?: return null,
            )
        }
    }
}
