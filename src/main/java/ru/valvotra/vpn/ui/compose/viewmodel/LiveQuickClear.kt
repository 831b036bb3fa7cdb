/*
 * Wraps the trail store's quick-pending clear as a callable object that runs it when invoked.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.PaymentTrailStore

/**
 * Ссылка на [PaymentTrailStore.clearQuickPending].
 */
internal class LiveQuickClear(private val trail: PaymentTrailStore) {
    operator fun invoke() = trail.clearQuickPending()
}
