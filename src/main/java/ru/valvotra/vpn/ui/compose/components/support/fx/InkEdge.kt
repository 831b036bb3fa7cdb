package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Color
import ru.valvotra.vpn.ui.compose.eimi.Svg

// Edge colors of the ink strokes, from the outer haze to the white-hot center.
object InkEdge {
    /**
     * Listed outermost first, as the comment above says; HOT is plain white.
     */
    val HAZE  = Svg.rgb("#FFC27A")
    val HALO  = Svg.rgb("#FFD9A6")
    val BODY  = Svg.rgb("#FFE3BC")
    val CORE  = Svg.rgb("#FFFBF2")
    val HOT   = Color.White
}
