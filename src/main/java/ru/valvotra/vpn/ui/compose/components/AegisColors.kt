/*
 * Defines shared Compose colors as opaque ARGB constants. TBankYellow and TBankOrange hold the
 * same values as the Т-Банк gradient in BankBranding, so changing one set does not update the
 * other.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────────────
// AegisColors — shared color tokens
// ─────────────────────────────────────────────────────────────────────────────
object AegisColors {
    val Brand = Color(0xFF00FFA3)
    val AppBlack = Color(0xFF030805)
    val SheetBg = Color(0xFF0A0D0B)
    val Zinc400 = Color(0xFFA1A1AA)
    val Zinc500 = Color(0xFF71717A)
    val Zinc600 = Color(0xFF52525B)
    val TBankYellow = Color(0xFFFFE100)
    val TBankOrange = Color(0xFFFFB800)
    val SbpPink = Color(0xFFFF0054)
    val SbpPurple = Color(0xFF8C00FF)
    val SbpCyan = Color(0xFF00E5FF)
}
