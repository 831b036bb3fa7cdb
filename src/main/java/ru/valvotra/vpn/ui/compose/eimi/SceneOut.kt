/*
 * Immutable pair of an id string and one double value.
 */
package ru.valvotra.vpn.ui.compose.eimi

class SceneOut(val id: String, val w: Double)
