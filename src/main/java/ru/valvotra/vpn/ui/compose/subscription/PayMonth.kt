package ru.valvotra.vpn.ui.compose.subscription

/** A month of payments: its [rows] and the rubles paid in it. */
data class PayMonth(val key: String, val title: String, val paidRub: Int, val rows: List<PayRow>)
