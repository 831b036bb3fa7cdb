/*
 * Reports a failed update check by invoking the error callback with no arguments.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

class BetaUpdateError(
    private val onError: () -> Unit,
) {
    fun deliver() =
        onError()
}
