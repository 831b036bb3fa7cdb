package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Вызывает [loadPlans] всякий раз, когда [authenticated] переходит в true. */
internal suspend fun prefetchPlansOnIdentity(
    authenticated: Flow<Boolean>,
    loadPlans: () -> Unit,
) {
    // Repeated true values load plans only once until authentication drops to false.
    authenticated.distinctUntilChanged().collect { isAuth ->
        if (isAuth) {
            loadPlans()
        }
    }
}
