/*
 * Bundles a frame's camera, pose, parts and Emerge state; ink, fists, puff and the force flags are
 * optional.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class CamFrame(
    val f: CamF,
    val pose: FxPose,
    val parts: List<Part>,
    val e: Emerge,
    val ink: Ink? = null,
    val fistR: FxFist? = null,
    val fistL: FxFist? = null,
    val puff: Double = 0.0,
    val forceR: Boolean = false,
    val forceL: Boolean = false,
)
