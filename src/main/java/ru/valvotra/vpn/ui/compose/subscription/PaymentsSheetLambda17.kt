/*
 * Stores the dismiss and select callbacks with the sheet data and UI state, and runs
 * paymentsSheetAction with them on every invoke.
 */
package ru.valvotra.vpn.ui.compose.subscription

internal class PaymentsSheetLambda17(
  private val onDismiss: () -> Unit,
  private val expanded: Boolean,
  private val onSelect: (PayMethod) -> Unit,
  private val data: PaymentsData,
  private val ui: PaymentsUi,
) : Function0<Unit> {
  public override fun invoke() {
    paymentsSheetAction(onDismiss, expanded, onSelect, data, ui)
  }
}
