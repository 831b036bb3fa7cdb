package ru.valvotra.vpn.ui.compose.subscription

/** Изменяемый держатель вида истории. */
internal class HeldView { var value: HistoryView? = null }
