package ru.valvotra.vpn.ui.compose.subscription

/**
 * Exactly one of these states applies at a time.
 */
private enum class HistoryView { LOADING, FAILED, EMPTY, PREVIEW, ALL }
