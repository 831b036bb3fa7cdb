package ru.valvotra.vpn.ui.compose.subscription

// Снимок мест подписки: строки seats, занятость и оплаченный лимит.
data class SeatsView(
    val seats: List<Seat>,
    val used: Int,
    val limit: Int,
    /** true — показываемые данные устарели. */
    val stale: Boolean = false,
    /** Верх диапазона счётчика, по умолчанию 10. */
    val ceiling: Int = 10,
    /** Непривязанные программы; по умолчанию пусто. */
    val unlinked: List<UnlinkedProgram> = emptyList(),
) {
    /**
     * Clamped at zero: used 12, limit 10 gives 0 free, not -2.
     */
    val free: Int get() = (limit - used).coerceAtLeast(0)
    /**
     * Strict: used equal to limit is not overflow, so the counter stays «из».
     */
    val isOverflow: Boolean get() = used > limit
    /** «занято {N} · оплачено {M}» при over-subscription, иначе «занято {U} из {P}». */
    val counter: String
        get() = if (isOverflow) "занято $used · оплачено $limit" else "занято $used из $limit"
}
