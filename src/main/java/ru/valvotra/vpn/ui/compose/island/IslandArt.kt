/*
 * Holds reusable icon paths and paint, measuring the shield outline and check stroke once at
 * construction.
 */
package ru.valvotra.vpn.ui.compose.island

import android.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.hypot

class IslandArt {
    val body = Path()
    val clip = Path()
    val neck = Path()
    val shield = PathParser().parsePathString(SHIELD_D).toPath()
    val check = PathParser().parsePathString("M8.4 12.2l2.5 2.5 4.9-5.1").toPath()
    val bodyMeasure = PathMeasure()
    val filterPaint = Paint()
    val shieldLen: Float
    /** Unit vectors (dx, dy) from the icon centre (12, 12) to the middle of each of the 6 shield segments */
    val segUnits: List<Pair<Float, Float>>
    val checkLen: Float

    init {
        val m = PathMeasure().also { it.setPath(shield, false) }
        shieldLen = m.length
        segUnits = List(6) { i ->
            val p = m.getPosition(((i + 0.5f) / 6) * shieldLen)
            val dx = p.x - 12f
            val dy = p.y - 12f
            // Guards against division by zero when a sample sits exactly on the centre, in which
            // case the pair stays (0, 0).
            val n = hypot(dx, dy).takeIf { it != 0f } ?: 1f
            (dx / n) to (dy / n)
        }
        checkLen = PathMeasure().also { it.setPath(check, false) }.length
    }

    companion object {
        const val SHIELD_D = "M12 2.5 19.5 5.6V11.4c0 4.9-3.2 8.5-7.5 10.1C7.7 19.9 4.5 16.3 4.5 11.4V5.6Z"
    }
}
