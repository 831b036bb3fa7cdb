/*
 * Names the five states in which history is shown, from loading to all.
 */
package ru.valvotra.vpn.ui.compose.subscription

internal enum class HistoryView { LOADING, FAILED, EMPTY, PREVIEW, ALL }
