/*
 * Wraps a Route with three Double factors: fPen, fLine and wmul.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class InkRoute(val route: Route, val fPen: Double, val fLine: Double, val wmul: Double)
