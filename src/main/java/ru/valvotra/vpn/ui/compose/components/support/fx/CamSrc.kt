/*
 * Source point with hw; cam selects CamK3's camera offsets.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class CamSrc(
    val x: Double,
    val y: Double,
    val hw: Double,
    val cam: Boolean,
)
