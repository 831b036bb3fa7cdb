package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Pairs an x value with er.
 */
internal class EdgeIn(val x: Double, val er: Double)
