/*
 * Composable that shows snackbars from the given host state by handing it to the app's own
 * snackbar host component.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import ru.valvotra.vpn.ui.compose.components.ValvotraSnackbarHost

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    ValvotraSnackbarHost(snackbarHostState)
}
