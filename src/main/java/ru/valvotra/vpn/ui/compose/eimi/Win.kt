package ru.valvotra.vpn.ui.compose.eimi

/** A lit window of a scene; [bucket] 0..5 is the band it lights up with. */
class Win(val x: Float, val y: Float, val w: Float, val h: Float, val bucket: Int)
