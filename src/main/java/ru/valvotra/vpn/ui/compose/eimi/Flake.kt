/*
 * Immutable internal holder of three Float values x, y, o, without logic.
 */
package ru.valvotra.vpn.ui.compose.eimi

internal class Flake(val x: Float, val y: Float, val o: Float)
