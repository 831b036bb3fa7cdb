package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.ServerListResponse

/** Live-пул серверов из API. */
internal suspend fun VpnViewModel.liveServers(): ServerListResponse? = apiRepository.getServers()
