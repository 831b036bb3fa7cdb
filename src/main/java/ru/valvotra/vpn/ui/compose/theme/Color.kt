/*
 * Fixed ARGB color constants: a dark green main palette with neon accents, plus a separate palette
 * for the picker.
 */
package ru.valvotra.vpn.ui.compose.theme

import androidx.compose.ui.graphics.Color

val appBackground = Color(0xFF051510)
val brand = Color(0xFF00FFA3)
/**
 * Same value as brand and NeonEmerald.
 */
val brandAccent = Color(0xFF00FFA3)
val brandDark = Color(0xFF10B981)
/**
 * Same value as brandDark and successGreen.
 */
val BrandAccentDark = Color(0xFF10B981)
val surfaceDark = Color(0xFF0D120F)
val surfaceVariantDark = Color(0xFF111916)
val surfaceCard = Color(0xFF131A16)
val surfaceContainerDark = Color(0xFF030705)
val SurfaceNav = Color(0xFF030705)
val textPrimary = Color(0xFFFFFFFF)
val zinc400 = Color(0xFFA1A1AA)
val zinc600 = Color(0xFF52525B)
val textSecondary = Color(0xFF71717A)
val textTertiary = Color(0xFF52525B)
val textMuted = Color(0xFF3F3F46)
val errorRed = Color(0xFFEF4444)
val warningAmber = Color(0xFFF59E0B)
val successGreen = Color(0xFF10B981)
val NeonEmerald = Color(0xFF00FFA3)
/**
 * Alpha byte 0x0D gives white at about 5% opacity; 0x1A below is about 10%.
 */
val borderSubtle = Color(0x0DFFFFFF)
val borderMedium = Color(0x1AFFFFFF)
/**
 * Brand green at alpha 0x4D, about 30% opacity.
 */
val borderAccent = Color(0x4D00FFA3)

/**
 * Picker palette, kept separate from the main brand colors above.
 */
val pickerBrand      = Color(0xFF4AE587)
val PickerOnBrand    = Color(0xFF020504)
val PickerBg         = Color(0xFF0C120E)
val pickerMuted      = Color(0xFF7E9689)
val pickerSubtitle   = Color(0xFFA5BDB0)
val PickerAmber      = Color(0xFFF5B942)
val PickerRed        = Color(0xFFFF5757)
val PickerRingDisc   = Color(0xFF0F1612)
val PickerRingDiscSel = Color(0xFF0E1A13)
val PickerIdle       = Color(0xFF3E5246)
val pickerChevron    = Color(0xFF5C6B63)
val PickerFlagTop    = Color(0xFF1A241E)
val PickerFlagBottom = Color(0xFF0D1410)
