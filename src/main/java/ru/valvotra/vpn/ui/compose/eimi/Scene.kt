/*
 * Bundles one scene's colors, star, window and ripple lists and drawing lambdas; window groupings
 * are computed once at construction, so later draws read fixed lists.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A Win whose bucket lies outside 0..5 appears in no bucket list; reflections keep windows at
 * indices 0, 2, 4…, so five windows give three reflections.
 */
class Scene(
    val id: String,
    val sky0: Color,
    val sky1: Color,
    val sky2: Color,
    val glow: Color,
    val acc: Color,
    val fill: Color,
    val win: Color,
    val side: Int,
    val mirror: Boolean,
    val stars: List<Star>,
    val cel: DrawScope.(Double, Boolean) -> Unit,
    val far: Path?,
    val farFill: Color?,
    val farExtra: DrawScope.() -> Unit,
    val near: DrawScope.(Double, Boolean) -> Unit,
    val windows: List<Win>,
    val ground: DrawScope.(Double, Boolean) -> Unit,
    val wet: Boolean,
    val ripples: List<Ripple>,
) {
    // Окна, разложенные по корзинам 0..5 по полю bucket.
    val buckets: List<List<Win>> = (0..5).map { b -> windows.filter { it.bucket == b } }

    // Отражаются только окна с чётным индексом.
    val reflections: List<Win> = windows.filterIndexed { i, _ -> i % 2 == 0 }
}
