/*
 * Holds a Route, four Double values and an optional camSeg array of points.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class InkCord(
    val route: Route,
    val f: Double,
    val camSeg: Array<DoubleArray>?,
    val o: Double,
    val cur: Double,
    val curO: Double,
)
