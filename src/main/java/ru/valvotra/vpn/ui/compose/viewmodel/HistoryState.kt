/*
 * Holds the payment history view's state: loading, loaded records, or failure.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentRecord

sealed interface HistoryState {
    data object Loading : HistoryState
    /**
     * refreshing defaults to false when omitted.
     */
    data class Loaded(val records: List<PaymentRecord>, val refreshing: Boolean = false) : HistoryState
    data class Failed(val message: String) : HistoryState
}
