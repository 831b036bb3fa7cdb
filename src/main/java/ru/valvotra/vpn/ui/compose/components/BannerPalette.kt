/*
 * Bundles ten colors into one immutable value, so a banner's glow, card, icon, subtitle and chip
 * styling travel together.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

internal data class BannerPalette(
    val glow: Color,
    val cardBg: Color,
    val cardBorder: Color,
    val iconBg: Color,
    val iconBorder: Color,
    val iconTint: Color,
    val subtitle: Color,
    val chipBg: Color,
    val chipBorder: Color,
    val chipText: Color,
)
