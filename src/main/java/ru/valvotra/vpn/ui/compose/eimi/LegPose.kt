/*
 * Immutable holder of eleven Double values fixed at construction, with no logic or validation.
 */
package ru.valvotra.vpn.ui.compose.eimi

class LegPose(
    val hipX: Double, val hipY: Double,
    val kx: Double, val ky: Double,
    val fx: Double, val ay: Double,
    val footX: Double, val footY: Double,
    val rot: Double, val scX: Double, val scY: Double,
)
