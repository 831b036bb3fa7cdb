/*
 * Singleton of shared color constants in off, on, symbol and ambient groups, read directly by
 * components.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

internal object C {
    val offGlow = Color(0xFFFF7300)
    val offGlowSoft = Color(0xFFFF6600)
    val offStroke = Color(0xFFFF7A3C)
    val offStrokeGlow = Color(0xFFCE7C02)
    val offTextDim = Color(0xFF4A210D)

    val onNeon = Color(0xFF00FFA3)
    val onGlow = Color(0xFF10B981)

    val symbolFill = Color(0xFF15161A)
    val symbolStroke = Color(0xFF121316)

    val ambientStandby = Color(0xFF3A1C00)
    /**
     * Shares onNeon's value, so both render the same color.
     */
    val ambientActive = Color(0xFF00FFA3)
}
