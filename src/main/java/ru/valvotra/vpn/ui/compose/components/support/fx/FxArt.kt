/*
 * Parses the effects' prop outlines once with Svg.path, in eimi-grid units, so draw code can reuse
 * them instead of rebuilding paths. Alongside them it keeps empty Path objects and a PathPool that
 * drawing fills in, plus bodyMeasure and bodyLen as shared mutable state starting at null and 0f.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import android.graphics.PathMeasure
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import ru.valvotra.vpn.ui.compose.eimi.Svg

/**
 * Shared prop paths for the effects, in eimi-grid units, plus empty paths the draw code reuses.
 */
class FxArt {
    val fist: Path = Svg.path(
        "M-3.1 -.2 V-3.9 Q-3.1 -5.4 -2.05 -5.4 Q-1.05 -5.4 -1 -4.3 L1 -4.3 Q1.05 -5.4 2.05 -5.4 Q3.1 -5.4 3.1 -3.9 V-.2 Q3.1 1.3 1.6 1.3 H-1.6 Q-3.1 1.3 -3.1 -.2 Z"
    )
    val finger: Path = Svg.path(
        "M-1.02 -3.6 V-10.3 Q-1.02 -11.75 0 -11.75 Q1.02 -11.75 1.02 -10.3 V-3.6 Z"
    )
    val fistLines: Path = Svg.path("M-2.95 -3.1 Q-2.05 -2.55 -1.1 -3.1 M1.1 -3.1 Q2.05 -2.55 2.95 -3.1")
    val thumb: Path = Svg.path("M-2.7 -1.05 Q-.7 -.15 1.75 -1.35")
    val nail: Path = Svg.path("M-.42 -10.3 V-8.1")
    val fingerJoint: Path = Svg.path("M-.7 -6.4 Q0 -6 .7 -6.4")
    val fistHi: Path = Svg.path("M-2.2 -4.6 Q-1.9 -5 -1.5 -4.9")
    val edgeLines: Path = Svg.path("M.9 -2.3 V-1.15 M.9 1.15 V2.3 M-.6 -2.3 V2.3")
    val edgeHi: Path = Svg.path("M-1 -1.9 H.6")
    // Empty paths, filled in while drawing.
    val edgeFin: Path = Path()
    val edgeJoint: Path = Path()
    val edgeFinHi: Path = Path()
    val bodyPart: Path = Path()
    /**
     * Unlike the hand props drawn around the origin, heart uses absolute grid positions, spanning
     * about 24.6 to 39.4 across and 44.1 to 56.4 down.
     */
    val heart: Path = Svg.path(
        "M32 56.4 C26.2 52.6 24.6 49.6 24.6 47.6 C24.6 45.5 26.2 44.1 28 44.1 C29.7 44.1 31 45.1 32 46.7 C33 45.1 34.3 44.1 36 44.1 C37.8 44.1 39.4 45.5 39.4 47.6 C39.4 49.6 37.8 52.6 32 56.4 Z"
    )
    val heartShine: Path = Svg.path("M27.6 46.6 Q28.6 45.5 30 46.2")
    val puff: Path = Svg.path(
        "M-2.2 0 a2.2 2.2 0 1 0 4.4 0 a2.2 2.2 0 1 0 -4.4 0 Z M.6 -.9 a1.75 1.75 0 1 0 3.5 0 a1.75 1.75 0 1 0 -3.5 0 Z M-3.9 -.4 a1.6 1.6 0 1 0 3.2 0 a1.6 1.6 0 1 0 -3.2 0 Z"
    )
    val dust: Path = Svg.path("M-1.6 0 a1.6 1.2 0 1 0 3.2 0 a1.6 1.2 0 1 0 -3.2 0 Z")
    val vein: Path = veinPath()
    /**
     * Bounds are taken once at construction, so they describe the heart as parsed and are not
     * recomputed if that Path is altered later.
     */
    val heartBox: Rect = heart.getBounds()
    // Empty paths, filled in while drawing.
    val blob: Path = Path()
    val neck: Path = Path()
    val spec: Path = Path()
    val rays: Path = Path()
    val cord: Path = Path()
    val cordCur: Path = Path()
    val fillLevel: Path = Path()
    val pool = PathPool()

    /**
     * Null until some caller sets it, and bodyLen stays 0f alongside it until a length is stored.
     */
    var bodyMeasure: PathMeasure? = null
    var bodyLen: Float = 0f
}
