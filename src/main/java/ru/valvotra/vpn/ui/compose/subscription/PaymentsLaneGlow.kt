package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Вспышка подсветки: сразу в 1, затем затухание до 0 за 360 мс.
 */
internal suspend fun pulseGlow(glow: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the pulse at full strength, even mid-fade.
    glow.snapTo(1.0f)
    glow.animateTo(0.0f, tween(360))
}
