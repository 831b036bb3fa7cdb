package ru.valvotra.vpn.ui.compose.components.support.fx

/** Параметры ходьбы: прыжок и подъёмы. */
internal class Walk(val hop: Double, val up0: Double, val up1: Double)
