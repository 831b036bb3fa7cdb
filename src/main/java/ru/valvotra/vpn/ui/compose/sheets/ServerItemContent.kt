/*
 * Draws one server row of the picker list by index. It derives the row's flags from the shared
 * pendingSelection state, the favorites set and the showRecommended switch. Taps go back out
 * through selectServer for selection or onToggleFavorite for the star.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Строка сервера в ленивом списке.
 */
internal class ServerItemContent(
  private val items: List<ServerInfo>,
  private val showRecommended: Boolean,
  private val favorites: Set<String>,
  private val pendingSelection: MutableState<String?>,
  private val haptic: HapticFeedback,
  private val onToggleFavorite: (String) -> Unit,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int): Unit {
    val s = items[index]
    // A row is selected only when its code equals the pending code, so a null pending value,
    // meaning Auto, selects no row.
    val selected = pendingSelection.value == s.code
    // The badge needs both flags: a recommended server shows no badge when showRecommended is
    // false.
    val recommended = s.isRecommended && showRecommended
    // Favorites are matched by server code.
    val isFav = s.code in favorites
    // Only the bottom padding is set, so PlateAir spaces the rows apart.
    PickerServerRow(server = s, selected = selected, recommended = recommended,
        favorite = isFav, onSelect = { selectServer(haptic, pendingSelection, s.code) },
        onToggleFavorite = { onToggleFavorite(s.code) }, modifier =
        Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = PlateAir))
  }
}
