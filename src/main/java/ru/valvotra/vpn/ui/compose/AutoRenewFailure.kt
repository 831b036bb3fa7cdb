/*
 * Shows the text ServerRefusal.humanReason gives for the error in a snackbar, suspending until it
 * is dismissed.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.material3.SnackbarHostState
import ru.valvotra.vpn.data.net.ServerRefusal

suspend fun showAutoRenewFailure(e: Throwable, snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(ServerRefusal.humanReason(e))
}
