package ru.valvotra.vpn.ui.compose.utils

/**
 * Whether a discount valid until this time still holds at [nowMs]. No end time means no limit; an
 * end time that can't be read ends the discount.
 */
fun String?.isDiscountAlive(nowMs: Long): Boolean {
    if (this.isNullOrBlank()) return true
    val until = parseFlexibleDate(this) ?: return false
    return until.toEpochMilli() > nowMs
}
