package ru.valvotra.vpn.ui.compose.subscription

/** A payment-method mark for the paid list. */
enum class PayMark { SBP, SBER_PAY, T_PAY, CARD }
