package ru.valvotra.vpn.domain.perapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce

/**
 * Дебаунс границы применения: каждый тап тоггла толкает per-app state flow заново; [debounced]
 * схлопывает серию в ОДИН прогон.
 */
object PerAppApplyDebounce {
    /** Длина тишины, по которой серия тогглов считается завершённой. */
    const val WINDOW_MS = 700L

    /** Применяет [WINDOW_MS]-дебаунс — один прогон после серии. */
    fun <T> debounced(toggles: Flow<T>): Flow<T> = toggles.debounce(WINDOW_MS)
}
