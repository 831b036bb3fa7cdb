/*
 * Runs the view model's first-run pass and returns its Boolean result unchanged.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

internal suspend fun VpnViewModel.startFirstRunPass(): Boolean = this.firstRunPass()
