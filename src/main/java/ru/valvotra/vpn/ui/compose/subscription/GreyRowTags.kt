package ru.valvotra.vpn.ui.compose.subscription

/** Теги серой строки: в одну линию или стопкой. */
object GreyRowTags {
    /**
     * These values are matched as plain strings, so renaming one breaks every lookup by that tag.
     */
    const val IN_LINE = "seats_grey_in_line"
    const val STACKED = "seats_grey_stacked"
}
