package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState

/**
 * Shows a money phrase as a snackbar, dismissing the success card first if it is up.
 */
suspend fun sayMoney(success: SuccessWindowState, host: SnackbarHostState, word: MoneyWord) {
    // The success card and a snackbar must not overlap.
    if (success.visible) success.dismiss()
    // Suspends until the snackbar goes away; lingering words get the Long duration, others Short.
    host.showSnackbar(word.text, duration = moneyDuration(word))
}

fun moneyDuration(word: MoneyWord): SnackbarDuration =
    if (word.lingers) SnackbarDuration.Long else SnackbarDuration.Short
