package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Флаг «оплата занята»: идёт поллинг либо платёж в полёте при снятом [blocksSpend].
 */
internal class PaymentBusyCombiner {
    /**
     * Polling always counts as busy; a live payment counts only while blocksSpend is false.
     */
    suspend operator fun invoke(
        pollingFlight: Boolean,
        paymentLive: Boolean,
        blocksSpend: Boolean,
    ): Boolean =
        pollingFlight || (paymentLive && !blocksSpend)
}
