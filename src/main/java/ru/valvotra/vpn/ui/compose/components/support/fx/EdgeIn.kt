package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Pairs an x value with er, visible only inside this file.
 */
private class EdgeIn(val x: Double, val er: Double)
