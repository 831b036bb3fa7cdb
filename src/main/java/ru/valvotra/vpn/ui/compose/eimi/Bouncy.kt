package ru.valvotra.vpn.ui.compose.eimi

// Скаляр на затухающей пружине: x тянется к цели t.
class Bouncy(x0: Double, var w: Double, var z: Double) {
    var x: Double = x0; var v: Double = 0.0; var t: Double = x0
    fun step(dt: Double) {
        // Velocity updates before position. With z = 1 it settles without overshoot.
        val acc = -w * w * (x - t) - 2 * z * w * v
        v += acc * dt; x += v * dt
    }
    fun snap(x0: Double) { x = x0; t = x0; v = 0.0 }
}
