/*
 * Bundles a HeartAt with a list of InkRoute values, an optional InkFill, InkCord and Rays, and
 * several numeric values; routes default to empty and the optional parts to null.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class Ink(
    val h: HeartAt,
    val routes: List<InkRoute> = emptyList(),
    val hot: Double = 0.0,
    val lineO: Double = 1.0,
    val fill: InkFill? = null,
    val zoom: Double = 1.0,
    val dx: Double = 0.0, val dy: Double = 0.0,
    val o: Double = 1.0,
    val cord: InkCord? = null,
    val rays: Rays? = null,
)
