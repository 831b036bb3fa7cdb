package ru.valvotra.vpn.ui.compose.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, so a leading FF byte means fully opaque.
 */
val AppBackground = Color(0xFF051510)
val Brand = Color(0xFF00FFA3)
val BrandAccent = Color(0xFF00FFA3)
val BrandDark = Color(0xFF10B981)
val BrandAccentDark = Color(0xFF10B981)
val SurfaceDark = Color(0xFF0D120F)
val SurfaceVariantDark = Color(0xFF111916)
val SurfaceCard = Color(0xFF131A16)
val SurfaceContainerDark = Color(0xFF030705)
val SurfaceNav = Color(0xFF030705)
val TextPrimary = Color(0xFFFFFFFF)
val Zinc400 = Color(0xFFA1A1AA)
val TextSecondary = Color(0xFF71717A)
val TextTertiary = Color(0xFF52525B)
val TextMuted = Color(0xFF3F3F46)
val ErrorRed = Color(0xFFEF4444)
val WarningAmber = Color(0xFFF59E0B)
val SuccessGreen = Color(0xFF10B981)
val NeonEmerald = Color(0xFF00FFA3)
/**
 * Border alphas: 0x0D is about 5%, 0x1A about 10%, 0x4D about 30% opacity.
 */
val BorderSubtle = Color(0x0DFFFFFF)
val BorderMedium = Color(0x1AFFFFFF)
val BorderAccent = Color(0x4D00FFA3)

val PickerBrand      = Color(0xFF4AE587)
val PickerOnBrand    = Color(0xFF020504)
val PickerBg         = Color(0xFF0C120E)
val PickerMuted      = Color(0xFF7E9689)
val PickerSubtitle   = Color(0xFFA5BDB0)
val PickerAmber      = Color(0xFFF5B942)
val PickerRed        = Color(0xFFFF5757)
val PickerRingDisc   = Color(0xFF0F1612)
val PickerRingDiscSel = Color(0xFF0E1A13)
val PickerIdle       = Color(0xFF3E5246)
val PickerChevron    = Color(0xFF5C6B63)
val PickerFlagTop    = Color(0xFF1A241E)
val PickerFlagBottom = Color(0xFF0D1410)
