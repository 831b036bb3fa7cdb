/*
 * Plain immutable holder of one star's five floats and its twinkle flag.
 */
package ru.valvotra.vpn.ui.compose.eimi

class Star(val x: Float, val y: Float, val r: Float, val o: Float, val twinkle: Boolean, val ph: Float)
