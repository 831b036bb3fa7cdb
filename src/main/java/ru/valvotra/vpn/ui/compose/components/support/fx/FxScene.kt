package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import ru.valvotra.vpn.ui.compose.eimi.EimiArt
import ru.valvotra.vpn.ui.compose.eimi.Svg

/**
 * FxScene — общий мир размером с экран: арт, хуки, раскладки и цвета,
 * собранные один раз на сцену.
 */
class FxScene(
    val w: Double,
    val h: Double,
    cam: CamSrc?,
) {
    /**
     * Art objects are built once per scene and shared by every effect drawn in it.
     */
    val art: EimiArt = EimiArt()
    val fx: FxArt = FxArt()

    /** Hooks — один экземпляр на сцену. */
    val hooks: FxHooks = FxHooks()

    /** Раскладка камеры: по [cam], если задана, иначе "none". */
    val lay2: Lay2 = if (cam != null) Lay2(w, h, cam)

    else Lay2.of(w, h, "none")

    /**
     * Lay3 depends only on the screen size, unlike lay2.
     */
    val lay3: Lay3 = Lay3(w, h)

    /**
     * Each gradient stop is a 0..1 position with a colour and its alpha. The angry set raises both
     * alphas slightly.
     */
    val tintKind: Array<Pair<Float, Color>> =
        arrayOf(0f to Svg.rgb("#020503", 0.6f), 1f to Svg.rgb("#2a1309", 0.88f))

    val tintAngry: Array<Pair<Float, Color>> =
        arrayOf(0f to Svg.rgb("#020503", 0.62f), 1f to Svg.rgb("#1d0b12", 0.9f))

    /** Стопы заливки сердца. */
    val heartStops: Array<Pair<Float, Color>> = EimiArt.C_HEART

    /** Радиальная заливка сердца по границам пути [p]. */
    fun heartBrush(p: Path): Brush = Svg.radial(
        p.getBounds(), 0.42f, 0.34f, 0.75f,
        *heartStops,
    )
}
