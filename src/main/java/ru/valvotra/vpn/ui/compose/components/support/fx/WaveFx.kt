/*
 * Carries five read-only Double values together as one parameter set.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class WaveFx(val deg: Double, val elbow: Double, val wrist: Double, val grip: Double, val k: Double)
