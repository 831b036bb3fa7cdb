package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * One animation variant. frame gives the pose for time t, and hapt lists (time, cue) pairs.
 */
abstract class EdgeVariant(val id: String, val dur: Double, val te: Double, val kind: Boolean, val hero: Double) {
    abstract val hapt: List<Pair<Double, String>>
    abstract fun frame(t: Double, l: Lay3): EdgeFrame
}
