/*
 * Pairs a bottom-navigation tab with its icon and label letter spacing, visible only within this
 * file.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.TextUnit
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem

private data class NavItem(
    val tab: BottomNavItem,
    val icon: ImageVector,
    /** letter-spacing for the label */
    val tracking: TextUnit,
)
