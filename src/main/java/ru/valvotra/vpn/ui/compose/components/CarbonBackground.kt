/*
 * Composable taking an enabled flag and a modifier; its empty body emits no UI.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CarbonBackground(
    enabled: Boolean = false,
    modifier: Modifier = Modifier,
) {
}
