/*
 * Holds fixed test tag strings for the success window's nodes, all prefixed with success_, so UI
 * tests can locate those nodes by name.
 */
package ru.valvotra.vpn.ui.compose.components

/** Стабильные testTag'и узлов окна успеха. */
object SuccessTags {
    const val SCRIM = "success_scrim"
    const val PAPER = "success_paper"
    const val PENDING = "success_pending"
    const val TOTAL = "success_total"
    const val PROGRESS = "success_progress"
    const val SEATS_DRUM = "success_seats_drum"
    const val SLOT_GLOW = "success_slot_glow"
    const val LCD_ICON = "success_lcd_icon"
    const val LED = "success_led"
    const val PAID_CARD = "success_paid_card"
    const val STAMP = "success_stamp"
    const val STAMP_DROPS = "success_stamp_drops"
    const val CONFETTI_FRONT = "success_confetti_front"
    const val CONFETTI_BACK = "success_confetti_back"
    const val WINDOW = "success_window"
    const val GIFT = "success_gift"
    const val EXPIRY = "success_expiry"
    const val SEATS_FLIGHT = "success_seats_flight"

    /**
     * Builds a tag for one of a set of repeated seat nest nodes; for example, index 2 gives
     * success_seat_nest_2. The index is not range-checked.
     */
    fun seatNest(index: Int) = "success_seat_nest_$index"
}
