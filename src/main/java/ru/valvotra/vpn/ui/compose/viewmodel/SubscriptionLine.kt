package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * DeadEndCollector passes this as the lambda to TrafficWords.deadEndLine.
 */
internal suspend fun VpnViewModel.subscriptionLine(): Boolean {
    // An unanswered /me does not count as an ended subscription.
    return subscriptionByMe() ?: true
}
