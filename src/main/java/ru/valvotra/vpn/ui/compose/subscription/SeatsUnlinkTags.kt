package ru.valvotra.vpn.ui.compose.subscription

/** Теги поповера отвязки места для UI-тестов. */
object SeatsUnlinkTags {
    /**
     * UI tests find the scrim and popup by these exact strings.
     */
    const val SCRIM = "seats_unlink_scrim"
    const val POPUP = "seats_unlink_popup"
}
