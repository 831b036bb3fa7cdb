/*
 * Pairs a required title with text that may be null.
 */
package ru.valvotra.vpn.ui.compose.subscription

data class UnlinkedNotice(
    val title: String,
    val text: String?,
)
