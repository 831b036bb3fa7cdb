package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable

/** Receipt value showing the paid plan's label in upper case. */
internal fun KassaPaperPlanLabel(data: SuccessModalData): @Composable () -> Unit = {
    val plan = data as SuccessModalData.Payment
    MonoValue(plan.planLabel.uppercase())
}
