/*
 * Bundles an on flag with per-part amounts; FULL turns it on with each part at 1.0 and wake at
 * -9.0.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class Emerge(
    val on: Boolean,
    val legs: Double,
    val headX: Double,
    val headY: Double,
    val armR: Double,
    val armL: Double,
    val stroke: Double,
    val wake: Double,
) {
    companion object {
        /** The fully emerged state. */
        val FULL = Emerge(true, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, -9.0)
    }
}
