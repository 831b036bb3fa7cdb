/*
 * Gathers the test tag strings for the subscription sheet's parts, so composables and UI tests
 * refer to each element by one shared name. The object itself is internal, so every constant is
 * visible only inside the module, whether or not it carries its own internal modifier. Each const
 * val is a compile-time string.
 */
package ru.valvotra.vpn.ui.compose.subscription

internal object SubscriptionSheetTags {
    const val SHEET = "subscription_sheet"
    const val HERO = "subscription_hero"
    const val CARD_HEAD_LINE = "subscription_card_head_line"
    const val CARD_SEATS_LINE = "subscription_card_seats_line"
    const val CARD_DATES_LINE = "subscription_card_dates_line"
    const val CARD_SHARE_LINE = "subscription_card_share_line"
    const val CARD_FOOTER = "subscription_card_footer"
    internal const val RECEIPT = "subscription_receipt"
    internal const val QTY_GROUP = "subscription_qty_group"
    internal const val QTY_ROW = "subscription_qty_row"
    internal const val NEW_DASH = "subscription_new_dash"
    internal const val TRIO = "subscription_trio"
    internal const val LANE = "subscription_method_lane"
    const val LANE_DIVIDER = "subscription_lane_divider"
    const val PAY_BAR = "subscription_pay_bar"
    const val PAY_BUTTON = "subscription_pay_button"

    internal const val METHOD_THUMB = "subscription_method_thumb"
    internal const val METHOD_MARK = "subscription_method_mark"
    const val PRIMARY_CHIP = "subscription_primary_chip"
}
