/*
 * Four Double values with no defaults and no behaviour of their own.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class InkFill(
    val level: Double,
    val slosh: Double,
    val s: Double,
    val o: Double,
)
