/*
 * Shared sheet animation specs: an eased tween of fixed length and a spring for size changes.
 */
package ru.valvotra.vpn.ui.compose.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntSize

/**
 * Duration of every tween built by sheetMotion.
 */
const val SHEET_MOTION_MS = 300

fun <T> sheetMotion(): FiniteAnimationSpec<T> =
    tween(durationMillis = SHEET_MOTION_MS, easing = FastOutSlowInEasing)

/**
 * Settles within the IntSize visibility threshold, so resizing has no fixed duration.
 */
fun sheetResize(): FiniteAnimationSpec<IntSize> =
    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntSize.VisibilityThreshold)
