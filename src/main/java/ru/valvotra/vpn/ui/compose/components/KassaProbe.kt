/*
 * Holds two process-wide mutable build counters, both starting at zero.
 */
package ru.valvotra.vpn.ui.compose.components

object KassaProbe {
    var paperBuilds = 0
    var bodyBuilds = 0
}
