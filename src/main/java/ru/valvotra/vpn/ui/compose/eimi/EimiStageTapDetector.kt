package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot

// Касание внутри круга (радиус r с запасом 5 %, в масштабе d) будит движок.
internal suspend fun AwaitPointerEventScope.awaitEimiStageTap(engine: EimiEngine, d: Float) {
    // false lets a down that another handler already consumed still count.
    val p = awaitFirstDown(false)
    val g = engine.g
    // g is in unscaled units. With r = 100 and d = 2, a tap counts within 210 px of the centre.
    if (hypot((p.position.x - g.cx * d).toDouble(), (p.position.y - g.cy * d).toDouble()) <= g.r * 1.05 * d) engine.boop()
}
