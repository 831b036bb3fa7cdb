package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Path

/**
 * Small path pieces for the flag art drawn inside the world scenes, parsed once from SVG path data.
 */
object WorldFlagArt {
    val mdShield = Svg.path("M13 7.5H17V11.5Q17 13.6 15 14.5Q13 13.6 13 11.5Z")
    val kzBird = Svg.path("M9.5 14.8 Q16 11.2 22.5 14.8 Q16 13.6 9.5 14.8Z")
    val kzBar = Svg.path("M2.4 1.5 V18.5")
    // Four-point stars.
    val autoStar = Svg.path("M14 3.5 L15.7 8.3 L20.5 10 L15.7 11.7 L14 16.5 L12.3 11.7 L7.5 10 L12.3 8.3Z")
    /**
     * Smaller star centred at (22, 5.5) with arms 2.5 long; autoStar is centred at (14, 10) with
     * arms 6.5.
     */
    val autoStar2 = Svg.path("M22 3 L22.7 4.8 L24.5 5.5 L22.7 6.2 L22 8 L21.3 6.2 L19.5 5.5 L21.3 4.8Z")
    /**
     * Goes up into negative y, above the path's origin.
     */
    val poleSpark = Svg.path("M60.0 34.0V-40.0")
}
