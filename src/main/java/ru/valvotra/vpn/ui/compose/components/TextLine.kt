/*
 * Holds one line of text with its drawing position, style and emboss scale.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.text.TextStyle

data class TextLine(
    val text: String,
    val x: Float,
    val y: Float,
    val style: TextStyle,
    val embossScale: Float,
)
