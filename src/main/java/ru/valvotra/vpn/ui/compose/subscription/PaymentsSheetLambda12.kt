/*
 * Holds every argument of paymentsSheetContent so that call can be repeated later as a (Composer?,
 * Int) function. Each invoke passes the stored values unchanged, together with the composer and
 * integer it receives.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import java.time.Instant
import java.time.ZoneId

internal class PaymentsSheetLambda12(
  private val expanded: Boolean,
  private val data: PaymentsData,
  private val onSelect: (PayMethod) -> Unit,
  private val onRemove: (PayMethod) -> Unit,
  private val onToggle: (PayMethod) -> Unit,
  private val onAdd: () -> Unit,
  private val onRefreshMethods: () -> Unit,
  private val onRefreshHistory: () -> Unit,
  private val onMore: () -> Unit,
  private val onDismiss: () -> Unit,
  private val insets: WindowInsets,
  private val now: Instant,
  private val zone: ZoneId,
  private val page: Int,
  private val changed: Int,
  private val defaultMask: Int,
) : Function2<Composer?, Int, Unit> {
  public override fun invoke(p1: Composer?, p2: Int) {
    // The argument order must match paymentsSheetContent's parameter list. The fields never
    // change, so only p1 and p2 differ between repeated calls.
    paymentsSheetContent(expanded, data, onSelect, onRemove, onToggle, onAdd, onRefreshMethods, onRefreshHistory, onMore,
        onDismiss, insets, now, zone, page, changed, defaultMask, p1, p2)
  }
}
