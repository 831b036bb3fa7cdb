package ru.valvotra.vpn.ui.compose.components.support.fx

/** Точка выборки плюс половина ширины ленты в этой позиции. */
internal class RibbonSlice(val s: Sample, val hw: Double)
