/*
 * Holds four Double values: x, y, k and s.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class Rays(val x: Double, val y: Double, val k: Double, val s: Double)
