package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Color

import ru.valvotra.vpn.ui.compose.eimi.Svg

/** Hooks that effects set to change how the body is drawn. */
class FxHooks {
    var fistL: FxFist? = null
    var fistR: FxFist? = null
    var frontL: Boolean = false  // fist drawn in front of the body
    var frontR: Boolean = false
    var puff: Double = 0.0  // puff intensity
    var puffWhole: Boolean = false
    var emerge: Emerge = Emerge.FULL  // how the body appears
    var torsoA: Double = 1.0
    /**
     * With the default CAMERA style fistsOnTop is false until an effect sets EDGE.
     */
    var fistStyle: FistStyle = FistStyle.CAMERA
    var angry: Color = Svg.rgb("#EF4444")

    /** EDGE-style fists are drawn on top. */
    val fistsOnTop: Boolean get() = fistStyle == FistStyle.EDGE
}
