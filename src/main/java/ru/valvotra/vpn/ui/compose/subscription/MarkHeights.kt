/*
 * Gives each payment mark a height in dp for four places it appears. Every when lists all marks
 * without an else, so a new PayMark must get a height in each.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.ui.unit.dp

/** Высота марки оплаты на каждом месте её показа. */
internal object MarkHeights {
    fun saved(mark: PayMark) = when (mark) {
        PayMark.SBP -> 15.5.dp
        PayMark.SBER_PAY, PayMark.T_PAY -> 10.5.dp
        PayMark.CARD -> 12.dp
    }

    fun fresh(mark: PayMark) = when (mark) {
        PayMark.SBP -> 20.dp
        PayMark.SBER_PAY, PayMark.T_PAY -> 12.dp
        PayMark.CARD -> 14.dp
    }

    /**
     * In this place T_PAY matches CARD rather than SBER_PAY, unlike the other places.
     */
    fun payCompact(mark: PayMark) = when (mark) {
        PayMark.SBP -> 22.dp
        PayMark.SBER_PAY -> 13.dp
        PayMark.T_PAY, PayMark.CARD -> 12.dp
    }

    fun payWide(mark: PayMark) = when (mark) {
        PayMark.SBP -> 33.dp
        PayMark.SBER_PAY, PayMark.T_PAY, PayMark.CARD -> 16.dp
    }
}
