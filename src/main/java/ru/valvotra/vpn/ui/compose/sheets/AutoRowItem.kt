/*
 * Lazy-list item for the Auto row, sharing the pendingSelection state with the server rows.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Строка «Авто» в списке серверов.
 */
internal class AutoRowItem(
  private val pendingSelection: MutableState<String?>,
  private val haptic: HapticFeedback,
) {
  @Composable
  public operator fun invoke(item: LazyItemScope): Unit {
    // Auto counts as selected exactly when no server code is pending, and tapping it calls
    // selectServer with a null code.
    val autoSelected = pendingSelection.value == null
    PickerAutoRow(autoSelected, { selectServer(haptic, pendingSelection, null) })
  }
}
