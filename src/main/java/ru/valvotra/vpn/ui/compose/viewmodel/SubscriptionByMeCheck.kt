/*
 * Wraps the view model's suspending subscriptionByMe call, returning its nullable Boolean
 * unchanged.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

class SubscriptionByMeCheck(
    private val model: VpnViewModel,
) {
    suspend fun check(): Boolean? =
        model.subscriptionByMe()
}
