package ru.valvotra.vpn.ui.compose.subscription

/** Облик способа оплаты. */
enum class MethodFace { SBER, TBANK, VTB, ALFA, OTHER, NONE, SBP, OURS }
