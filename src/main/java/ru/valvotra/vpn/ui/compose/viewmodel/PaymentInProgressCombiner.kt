package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Итоговый флаг «платёж в процессе» — true, если взведён хотя бы один из двух признаков.
 */
internal class PaymentInProgressCombiner {
    /**
     * Unlike the busy flag, a live payment counts here whatever blocksSpend is.
     */
    suspend operator fun invoke(pollingFlight: Boolean, paymentLive: Boolean): Boolean =
        pollingFlight || paymentLive
}
