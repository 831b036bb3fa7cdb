package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * DeadEndCollector passes this as the lambda to TrafficWords.deadEndLine.
 */
internal suspend fun VpnViewModel.subscriptionLine(): Boolean {
    return subscriptionByMe()
}
