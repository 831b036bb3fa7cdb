/*
 * Declares ProgramPlace, a plain enum of three constants with no behaviour.
 */
package ru.valvotra.vpn.ui.compose.subscription

enum class ProgramPlace { OWN, SEAT, WAITING }
