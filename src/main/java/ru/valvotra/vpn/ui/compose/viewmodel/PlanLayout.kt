package ru.valvotra.vpn.ui.compose.viewmodel

/** Раскладка тарифа: id, название и срок. */
internal data class PlanLayout(val id: String, val label: String, val days: Int)
