/*
 * Finds a vertical centre for a button that sits midway between islandBottom and cardTop.
 * islandBottom itself depends on the button top, which depends on that centre, so centerY iterates
 * toward a fixed point.
 */
package ru.valvotra.vpn.ui.compose.island

object ButtonBalance {

    private const val STEPS = 40
    const val WINDOW_TOP_OF_B = 0.46

    fun islandBottom(sb: Double, btnTop: Double): Double {
        val engine = IslandEngine().also {
            it.underBar = true
            it.sb = sb
            it.btnTop = btnTop
        }
        return sb + engine.topGap() + engine.geo().h
    }

    fun centerY(
        sb: Double,
        cardTop: Double,
        b: Double,
        maxCenter: Double = Double.MAX_VALUE,
        minCenter: Double = -Double.MAX_VALUE,
    ): Double {
        val sick = sb + IslandEngine.EDGE_GAP + IslandEngine.NORMAL.h + cardTop
        var cY = sick / 2.0
        var brim = 0.0
        for (i in 0 until STEPS) {
            // Each pass places the button top using the current guess and then re-centres. Exactly
            // 40 passes run with no convergence test. The final clamp lets minCenter win if it
            // exceeds maxCenter.
            brim = islandBottom(sb, cY - b * WINDOW_TOP_OF_B)
            cY = (brim + cardTop) / 2.0
        }
        return maxOf(minOf(cY, maxCenter), minCenter)
    }

    fun radiusOf(b: Double): Double = b / 2.3
}
