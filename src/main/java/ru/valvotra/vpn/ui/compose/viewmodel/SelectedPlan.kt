/*
 * Returns the first plan whose id matches selectedId, or null if none matches.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

internal fun findSelectedPlan(selectedId: String, plans: List<PlanDisplayInfo>): PlanDisplayInfo? =
    plans.firstOrNull { plan -> plan.id == selectedId }
