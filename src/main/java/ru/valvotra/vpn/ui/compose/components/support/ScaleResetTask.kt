package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

/**
 * Возвращает масштаб медиа-просмотрщика в базовое состояние.
 *
 * @property scale Анимируемое значение текущего масштаба.
 */
internal class ScaleResetTask(
    private val scale: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Выполняет анимированный возврат масштаба к значению `1f`.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The default spring suspends until scale settles at 1f. Any other animateTo or snapTo on
        // scale cancels it.
        scale.animateTo(1f, spring())
    }
}
