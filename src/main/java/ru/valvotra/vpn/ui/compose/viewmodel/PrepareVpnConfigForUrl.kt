package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Prepares the local VPN config for the given subscription URL.
 */
internal suspend fun VpnViewModel.prepareVpnConfigForUrl(subUrl: String): Boolean =
    vpnRepository.prepareVpnConfig(subUrl)
