/*
 * Plain immutable holder of four float values with no behavior.
 */
package ru.valvotra.vpn.ui.compose.eimi

class Ripple(val x: Float, val y: Float, val w: Float, val o: Float)
