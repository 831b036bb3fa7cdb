/*
 * Immutable holder of twenty-two Double values set once through the constructor; it has no logic
 * or validation, and no value-based equality because it is not a data class.
 */
package ru.valvotra.vpn.ui.compose.eimi

class EyePose(
    val dx: Double, val dy: Double, val droop: Double, val k: Double, val kSq: Double,
    val irisX: Double, val irisY: Double, val glintX: Double, val glintY: Double,
    val pupilR: Double,
    val yMu: Double, val bowU: Double, val lt: Double,
    val yMl: Double, val bowL: Double,
    val pingR: Double, val pingA: Double,
    val browY: Double, val browA: Double, val browArch: Double,
    val up: Double, val low: Double,
)
