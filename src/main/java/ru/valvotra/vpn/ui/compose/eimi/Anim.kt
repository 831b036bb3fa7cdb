/*
 * Pure math helpers for scene animation: clamping, interpolation, smoothstep easing, a sine bump
 * and hex colour parsing, each a stateless function of its inputs.
 */
package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Анимационные утилиты сцены.
internal const val TAU = 2 * Math.PI

internal fun clamp(x: Double, a: Double, b: Double) = max(a, min(b, x))
internal fun clamp01(x: Double) = max(0.0, min(1.0, x))
internal fun lerp(a: Double, b: Double, t: Double) = a + (b - a) * t
/**
 * Smoothstep of x between a and b; for example smooth(0, 10, 5) gives t = 0.5 and a result of 0.5.
 */
internal fun smooth(a: Double, b: Double, x: Double): Double {
    val t = clamp((x - a) / (b - a), 0.0, 1.0)
    return t * t * (3 - 2 * t)
}
/**
 * Half-sine pulse that peaks at 1 when x is 0.5.
 */
internal fun bump(x: Double) = if (x <= 0.0 || x >= 1.0) 0.0 else sin(x * Math.PI)
internal fun easeIO(u0: Double): Double {
    val t = clamp(u0, 0.0, 1.0)
    return t * t * (3 - 2 * t)
}
// Плавный псевдошум без рандома (чистая функция времени).
internal fun noise(t: Double, k: Double = 0.0): Double =
    ((sin(0.37 * t + 1.7 * k) +
        0.7 * sin(0.611 * t + 2.9 * k + 1.3) +
        0.45 * sin(1.137 * t + 0.6 * k + 2.1)) / 2.15)

/**
 * Expects "#RRGGBB", skipping character 0.
 */
internal fun hexRgb(hex: String): IntArray = intArrayOf(
    hex.substring(1, 3).toInt(16),
    hex.substring(3, 5).toInt(16),
    hex.substring(5, 7).toInt(16))
