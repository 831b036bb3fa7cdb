package ru.valvotra.vpn.ui.compose

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller waits before continuing.
 */
suspend fun showAutoRenewFailure(e: Throwable, snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(autoRenewFailureText(e))
}
