package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Восстанавливает сохранённое ранее готовое к установке обновление.
 */
internal suspend fun restorePersistedReadyUpdate(vpnViewModel: VpnViewModel) {
    // Delegates entirely to the view model; no state is kept here.
    vpnViewModel.restorePersistedReadyUpdate()
}
