/*
 * Lazy-list item that draws UnavailableBanner for the applied server code, passing an empty string
 * when no code is set.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Баннер о недоступности применённого сервера.
 */
internal class AppliedServerBannerItem(
  private val appliedServerCode: String?,
) {
  @Composable
  public operator fun invoke(item: LazyItemScope): Unit {
    UnavailableBanner(appliedServerCode ?: "")
  }
}
