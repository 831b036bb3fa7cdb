package ru.valvotra.vpn.domain.connection

// A resolved body + which rung produced it.
data class SubscriptionResolution(val body: String, val rung: SubscriptionRung)
