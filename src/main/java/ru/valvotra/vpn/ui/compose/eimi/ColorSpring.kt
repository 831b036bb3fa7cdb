package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.roundToInt

// RGB-цвет: r,g,b через пружины → цвета перетекают (а не прыгают).
class ColorSpring(hex: String, w: Double) {
    private val c: Array<Spring> = hexRgb(hex).map { Spring(it.toDouble(), w) }.toTypedArray()
    /**
     * This only retargets the channels. The visible colour changes over later step calls.
     */
    fun set(hex: String) { hexRgb(hex).forEachIndexed { i, v -> c[i].t = v.toDouble() } }
    fun step(dt: Double) { c.forEach { it.step(dt) } }
    /**
     * The clamp keeps an overshooting channel in 0..255, so it can't spill into neighbouring bytes
     * of argb.
     */
    val r: Int get() = clamp(c[0].x, 0.0, 255.0).roundToInt()
    val g: Int get() = clamp(c[1].x, 0.0, 255.0).roundToInt()
    val b: Int get() = clamp(c[2].x, 0.0, 255.0).roundToInt()
    /** Непрозрачный цвет в упакованном IntArgb (как `android.graphics.Color`). */
    val argb: Int get() = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
