/*
 * Closed set of beta update check states; only Available and Error carry data, the rest are
 * singletons.
 */
package ru.valvotra.vpn.ui.compose.components.update

sealed class BetaCheckState {
    object Idle : BetaCheckState()
    object Loading : BetaCheckState()
    data class Available(val version: String, val apkUrl: String) : BetaCheckState()
    object UpToDate : BetaCheckState()
    data class Error(val message: String) : BetaCheckState()
}
