package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.bootstrap.BootstrapTuning

/**
 * Если включён multichannel и пул серверов в state пуст — публикуем офлайн-список.
 */
internal suspend fun VpnViewModel.publishOfflineIfEmpty() {
	// Servers already in state are never overwritten by the offline list.
	if (BootstrapTuning.ENABLE_MULTICHANNEL && _appState.value.servers.isEmpty()) {
		publishOfflineServers()
	}
}
