package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.ui.geometry.Rect

/** Mutable holder for a rect. */
private class RectHolder {
    /**
     * Stays null until assigned, so every reader must handle the unset case.
     */
    var rect: Rect? = null
}
