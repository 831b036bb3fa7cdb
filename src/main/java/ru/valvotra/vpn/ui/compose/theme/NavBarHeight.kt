/*
 * Supplies the nav bar height to composables, with 80 dp used when no provider is set.
 */
package ru.valvotra.vpn.ui.compose.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

val LocalNavBarHeight = compositionLocalOf { 80.dp }
