package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable

/** Receipt value showing the paid device count. */
internal fun KassaPaperDeviceCount(data: SuccessModalData): @Composable () -> Unit = {
    val plan = data as SuccessModalData.Payment
    MonoValue(plan.deviceCount.toString())
}
