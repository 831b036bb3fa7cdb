/*
 * Hands every list of deliveries to SupportViewModel.applyDeliveries, which skips any delivery
 * whose seq is already applied.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.chat.Delivery

internal class DeliveryCollector(
    private val viewModel: SupportViewModel,
) : FlowCollector<List<Delivery>> {
    override suspend fun emit(value: List<Delivery>) { viewModel.applyDeliveries(value) }
}
