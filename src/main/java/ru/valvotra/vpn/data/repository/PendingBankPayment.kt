/*
 * Holds a subscription payment awaiting bank confirmation and converts it to and from one
 * pipe-separated line, the form stored by encodeBankQueue and read by decodeBankQueue.
 */
package ru.valvotra.vpn.data.repository

data class PendingBankPayment(
    val paymentId: String,
    val planId: String,
    val devices: Int,
    val atMs: Long,
    val quick: Boolean = false,
) {
    /**
     * For example, (p1, pro, 2, 1000, quick) gives "p1|pro|2|1000|quick"; when quick is false, the
     * marker field is left out.
     */
    fun encode(): String =
        listOf(paymentId, planId, devices, atMs).let { if (quick) it + QUICK_MARK else it }.joinToString("|")

    companion object {
        private const val QUICK_MARK = "quick"

        /** 4 поля — обычная зависшая оплата, 5 — с маркером quick. */
        fun decode(raw: String?): PendingBankPayment? {
            if (raw == null) return null
            val parts = raw.split("|")
            // Short-circuiting means parts[4] is read only when there are exactly five fields, so
            // a fifth field other than the marker rejects the line.
            if (parts.size != 4 && (parts.size != 5 || parts[4] != QUICK_MARK)) return null
            val payment =
                PendingBankPayment(
                    paymentId = parts[0].takeIf { it.isNotBlank() } ?: return null,
                    planId = parts[1].takeIf { it.isNotBlank() } ?: return null,
                    devices = parts[2].toIntOrNull() ?: return null,
                    atMs = parts[3].toLongOrNull() ?: return null,
                    quick = parts.size == 5,
                )
            return payment
        }
    }
}
