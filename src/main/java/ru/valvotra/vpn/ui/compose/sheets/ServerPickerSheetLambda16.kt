/*
 * Holds the server picker sheet's arguments so that ServerPickerSheetContent can later be called
 * as a composable with no parameters. invoke forwards every field unchanged and in declaration
 * order, including changedBits.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.runtime.Composable

import ru.valvotra.vpn.data.model.ServerInfo

internal class ServerPickerSheetLambda16(
  private val showRecommended: Boolean,
  private val servers: List<ServerInfo>,
  private val appliedServerCode: String?,
  private val showBanner: Boolean,
  private val favorites: Set<String>,
  private val recommended: List<ServerInfo>,
  private val onSelect: (String) -> Unit,
  private val onToggleFavorite: (String) -> Unit,
  private val onDismiss: () -> Unit,
  private val changedBits: Int,
) {
  @Composable
  public fun invoke(): Unit = ServerPickerSheetContent(showRecommended, servers, appliedServerCode,
      showBanner, favorites, recommended, onSelect, onToggleFavorite, onDismiss, changedBits)
}
