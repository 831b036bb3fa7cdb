package ru.valvotra.vpn.ui.compose.subscription

/**
 * Таймлайн списания: сегодняшняя дата, подпись и дата списания, пометка к нему
 * и дата окончания с признаком предупреждения.
 */
data class ChargeTimeline(
    val today: String,
    val chargeWord: String?,
    val chargeDate: String?,
    val charging: Boolean,
    val chargeNote: String?,
    val endDate: String?,
    val endWarn: Boolean,
)
