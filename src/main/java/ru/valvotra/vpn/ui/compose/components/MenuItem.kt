/*
 * Holds one menu row: icon, title, optional subtitle and click action.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String? = null,
    val onClick: () -> Unit,
)
