/*
 * Internal enum of four data-free constants: PLAIN, GO, SKIP, WARN.
 */
package ru.valvotra.vpn.ui.compose.subscription

internal enum class Dot {
    PLAIN,
    GO,
    SKIP,
    WARN
}
