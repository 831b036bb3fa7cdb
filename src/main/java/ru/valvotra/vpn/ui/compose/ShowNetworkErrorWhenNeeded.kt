/*
 * Raises a network-error flag for four seconds when an error was triggered or more unsent-money
 * events exist than the caller has seen.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun showNetworkErrorWhenNeeded(moneySeen: Int, networkErrorTrigger: State<Int>, moneyNotSent: State<Int>, showNetworkError: MutableState<Boolean>) {
  if (networkErrorTrigger.value > 0 || moneyNotSent.value > moneySeen) {
    showNetworkError.value = true
    delay(4000L)
    showNetworkError.value = false
  }
}
