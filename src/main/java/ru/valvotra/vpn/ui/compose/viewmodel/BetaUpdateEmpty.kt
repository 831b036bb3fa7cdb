/*
 * Reports that no update is available by passing null to the result callback.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.UpdateInfo

class BetaUpdateEmpty(
    private val onResult: (UpdateInfo?) -> Unit,
) {
    fun deliver() =
        onResult(null)
}
