package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.bootstrap.ServerEntry
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.offline.CountryFlags
import ru.valvotra.vpn.offline.HardcodedServers

internal object OfflineServerListPolicy {
    const val FEATURE_SERVER_SELECTOR = "server_selector"

    /** Offline selector gate: enabled by the cached features or by the persisted flag. */
    fun selectorEnabledOffline(cachedFeatures: List<String>?, persistedSelectorFlag: Boolean): Boolean {
        // Null cached features count the same as a list without the flag.
        val fromCache = cachedFeatures?.contains(FEATURE_SERVER_SELECTOR) == true
        return fromCache || persistedSelectorFlag
    }

    /** Maps manifest entries to picker rows, with country and flag taken from the code. */
    fun manifestServersToUi(entries: List<ServerEntry>): List<ServerInfo> = entries.map { entry ->
        ServerInfo(
            code = entry.code,
            country = CountryFlags.countryFor(entry.code),
            countryFlag = CountryFlags.flagFor(entry.code),
            city = entry.name,
            loadPercent = 0,
            isRecommended = false,
        )
    }

    /** Offline chain: persistence snapshot → hardcoded servers → manifest. */
    fun resolveOfflineServers(
        snapshot: List<ServerInfo>?,
        manifest: List<ServerInfo>?,
    ): List<ServerInfo> = when {
        // An empty snapshot falls through the same way null does, so it never hides the later
        // sources.
        !snapshot.isNullOrEmpty() -> snapshot
        // Whenever the hardcoded list is non-empty, the manifest is never used.
        HardcodedServers.LIST.isNotEmpty() -> HardcodedServers.LIST
        // An empty manifest is still returned here. Only a null manifest reaches emptyList.
        manifest != null -> manifest
        else -> emptyList()
    }
}
