/*
 * Delegates to reenter and returns its profile response, which may be null.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.MeResponse

internal suspend fun VpnViewModel.syncProfileReenter(): MeResponse? = this.reenter()
