package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/**
 * Мгновенно переносит смещение по оси Y в zoom-режиме.
 *
 * @property offsetY Анимируемый сдвиг по Y.
 * @property pan Приращение смещения от жеста.
 */
internal class PanYSnapTask(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val pan: Offset,
) {
    /**
     * Сдвигает смещение по Y на величину [pan] без анимации.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) { offsetY.snapTo(offsetY.value + pan.y) }
}
