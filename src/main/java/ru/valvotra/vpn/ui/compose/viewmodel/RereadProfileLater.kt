package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Повторное чтение профиля после паузы ([PlansViewModel.rereadProfileLater]):
 * через [afterMs] увеличивает счётчик обновления профиля.
 */
internal class RereadProfileLater(private val afterMs: Long, private val viewModel: PlansViewModel) {
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during the delay, the counter is never increased.
        delay(afterMs)
        // Incrementing gives a value different from the last one on every call.
        viewModel._profileRefresh.update { it + 1 }
    }
}
