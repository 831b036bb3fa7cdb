package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/**
 * Мгновенно переносит смещение по оси X в zoom-режиме.
 *
 * @property offsetX Анимируемый сдвиг по X.
 * @property pan Приращение смещения от жеста.
 */
internal class PanXSnapTask(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val pan: Offset,
) {
    /**
     * Сдвигает смещение по X на величину [pan] без анимации.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) { offsetX.snapTo(offsetX.value + pan.x) }
}
