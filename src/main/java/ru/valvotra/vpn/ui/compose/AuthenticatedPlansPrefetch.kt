/*
 * Derives a stream of authentication flags from the view model's app state and passes it, together
 * with a callback that loads plans, to prefetchPlansOnIdentity.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.prefetchPlansOnIdentity

/**
 * Префетч тарифов по потоку `isAuthenticated` из `appState`.
 */
internal suspend fun authenticatedPlansPrefetch(
    vpnViewModel: VpnViewModel,
    plansViewModel: PlansViewModel,
) {
    // A hand-written map: each collect starts a fresh collection of appState and forwards every
    // state's isAuthenticated, repeated values included.
    val authenticatedFlow =
        object : kotlinx.coroutines.flow.Flow<Boolean> {
            override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
                vpnViewModel.appState.collect(object : kotlinx.coroutines.flow.FlowCollector<ru.valvotra.vpn.ui.compose.viewmodel.AppUiState> {
                    override suspend fun emit(value: ru.valvotra.vpn.ui.compose.viewmodel.AppUiState) {
                        collector.emit(value.isAuthenticated)
                    }
                })
            }
        }
    prefetchPlansOnIdentity(
        authenticatedFlow,
        { plansViewModel.loadPlans() },
    )
}
