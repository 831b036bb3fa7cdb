package ru.valvotra.vpn.ui.compose.viewmodel

// ── Тарифы ─────────────────────────────────────────

/** Тариф для показа: id, название, срок, цена и скидка. */
data class PlanDisplayInfo(
    val id: String,
    val label: String,
    val days: Int,
    val basePrice: Int,
    val discountPercent: Int = 0,
    val discountedPrice: Int? = null,
)
