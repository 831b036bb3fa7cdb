package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Holds an ArmIk and a wrist value.
 */
internal class Raised(val a: ArmIk, val wrist: Double)
