package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/**
 * Мгновенно задает масштаб.
 *
 * @property scale Анимируемое значение текущего масштаба.
 * @property newScale Финальное значение масштаба после события.
 */
internal class ZoomSnapTask(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val newScale: Float,
) {
    /**
     * Переводит масштаб в целевое значение без анимации.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) { scale.snapTo(newScale) }
}
