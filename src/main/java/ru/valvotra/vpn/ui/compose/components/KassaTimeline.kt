/*
 * Holds the animation timing helpers. span turns a clock time into 0..1 progress, mix interpolates
 * between two values, and each easing curve maps 0 to 0 and 1 to 1.
 */
package ru.valvotra.vpn.ui.compose.components

import kotlin.math.cos
import kotlin.math.pow

/** Доля прошедшего отрезка [t0, t0 + dur], ограниченная 0..1. */
fun span(t: Float, t0: Float, dur: Float): Float = ((t - t0) / dur).coerceIn(0f, 1f)

fun inOutCubic(p: Float): Float =
    if (p < 0.5f) 4f * p * p * p else 1f - (p * -2f + 2f).pow(3) / 2f

fun inOutSine(p: Float): Float = -(cos(p * 3.1415927f) - 1f) / 2f

fun inCubic(p: Float): Float = p * p * p

/** Линейная интерполяция от [a] к [b]. */
fun mix(a: Float, b: Float, p: Float): Float = a + (b - a) * p

/**
 * Overshoots past 1 before settling back, and c1 sets how far it overshoots.
 */
fun outBack(p: Float, c1: Float = 1.70158f): Float {
    val f = p - 1f
    return (c1 + 1f) * f * f * f + 1f + c1 * f * f
}

fun outCubic(p: Float): Float {
    val f = 1f - p
    return 1f - f * f * f
}

fun outQuad(p: Float): Float {
    val f = 1f - p
    return 1f - f * f
}
