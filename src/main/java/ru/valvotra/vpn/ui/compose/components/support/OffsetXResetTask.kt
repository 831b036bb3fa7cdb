package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

/**
 * Возвращает горизонтальное смещение просмотрщика медиа в центр.
 *
 * @property offsetX Анимируемое значение текущего сдвига.
 */
internal class OffsetXResetTask(
    private val offsetX: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Возвращает смещение в ноль.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The default spring suspends until offsetX settles at 0f. Any other animateTo or snapTo
        // on offsetX cancels it.
        offsetX.animateTo(0f, spring())
    }
}
