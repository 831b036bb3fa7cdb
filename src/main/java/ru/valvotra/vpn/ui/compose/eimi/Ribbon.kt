/*
 * Plain immutable holder of two floats, a Compose Path and a flag.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Path

class Ribbon(val base: Float, val ph: Float, val path: Path, val a: Boolean)
