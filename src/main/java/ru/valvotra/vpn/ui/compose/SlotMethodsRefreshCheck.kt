package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

internal suspend fun slotMethodsRefreshCheck(plansViewModel: PlansViewModel, slotMethodsRefresh: androidx.compose.runtime.State<Int>) {
    // A counter of zero or less skips loading, and the value is read once per call.
    if (slotMethodsRefresh.value > 0) {
        // Payment methods only; `/me` refresh is driven by `slotProfileRefresh`.
        plansViewModel.loadPaymentMethods()
    }
}
