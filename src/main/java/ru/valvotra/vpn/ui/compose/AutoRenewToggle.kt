/*
 * Forwards the auto-renew on/off choice to the activity's apiRepository.toggleAutoRenew.
 */
package ru.valvotra.vpn.ui.compose

suspend fun ComposeMainActivity.setAutoRenew(enabled: Boolean) {
    apiRepository.toggleAutoRenew(enabled)
}
