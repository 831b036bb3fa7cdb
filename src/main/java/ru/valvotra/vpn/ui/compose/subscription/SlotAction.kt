package ru.valvotra.vpn.ui.compose.subscription

/** Действие над слотом с целевым числом мест target. */
sealed interface SlotAction {
    /**
     * Shared by both variants, so callers read target without matching the subtype.
     */
    val target: Int
    /** Добавление мест до target. */
    data class AddSeat(override val target: Int, val free: Int = 0) : SlotAction
    /** Оплата мест сверх лимита до target. */
    data class PayOverflow(override val target: Int, val over: Int) : SlotAction
}
