package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.domain.perapp.catalog.CatalogSnapshot

// ── Per-App Routing ────────────────────────────────────────────────────────

/** Проецирует [CatalogSnapshot] в state: список приложений, чистка кэша и
 *  выключение спиннера. */
internal fun VpnViewModel.applyCatalogSnapshot(snapshot: CatalogSnapshot) {
	_perAppApps.value = toSortedAppInfo(snapshot)
	pruneIconCache(snapshot)
	// The spinner goes off only after the list and icon cache reflect the snapshot.
	_perAppLoading.value = false
}
