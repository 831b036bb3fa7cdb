package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.exp

// Критически демпфированная пружина: шаг по точному решению, стабильно при любом dt.
class Spring(x0: Double, w: Double) {
    var x = x0
    var t = x0
    var v = 0.0
    var w = w

    /**
     * Set t, then call this every frame; x eases toward t as exp(-w·dt) decays.
     */
    fun step(dt: Double) {
        val d = x - t
        val e = exp(-w * dt)
        val nv = v + w * d
        x = t + (d + nv * dt) * e
        v = (v - nv * w * dt) * e
    }

    /**
     * Velocity is zeroed so the spring rests at x0 instead of carrying old motion.
     */
    fun snap(x0: Double) { x = x0; t = x0; v = 0.0 }
}
