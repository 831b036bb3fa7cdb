/*
 * Groups an unlink question with lead text, an optional accent and a tail.
 */
package ru.valvotra.vpn.ui.compose.subscription

data class UnlinkWords(
    val question: String,
    val lead: String,
    val accent: String? = null,
    val tail: String = "",
)
