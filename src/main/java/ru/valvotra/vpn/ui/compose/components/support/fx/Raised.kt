package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Private to this file; holds an ArmIk and a wrist value.
 */
private class Raised(val a: ArmIk, val wrist: Double)
