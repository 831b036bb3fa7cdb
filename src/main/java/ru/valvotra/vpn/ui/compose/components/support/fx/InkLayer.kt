/*
 * Pairs a Color with two Double values, k and o.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Color

class InkLayer(val k: Double, val o: Double, val color: Color)
