/*
 * Flow collector that calls onDismiss on every emitted true and ignores false, so repeated trues
 * call it again.
 */
package ru.valvotra.vpn.ui.compose.sheets

import kotlinx.coroutines.flow.FlowCollector

/**
 * Вызывает onDismiss, когда поток выдаёт true.
 */
internal class DismissWhenTrueCollector(
  private val onDismiss: () -> Unit,
) : FlowCollector<Boolean> {
  public override suspend fun emit(`value`: Boolean) {
    if (value) onDismiss()
  }
}
