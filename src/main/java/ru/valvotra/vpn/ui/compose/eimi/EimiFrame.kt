package ru.valvotra.vpn.ui.compose.eimi

/**
 * Per-frame snapshot of the values needed to draw one Eimi frame.
 */
class EimiFrame(
    val world: WorldFrame,
    val dust: DustFrame,
    val pose: Pose,
    val frame: EimiEngine.Frame,
    val ringArgb: Int,
    val ringA: Double,
    val plug: PlugFrame,
    val bubble: BubbleFrame,
    val shadowX: Double,
    val shadowY: Double,
    val shadowRx: Double,
    val shadowRy: Double,
    val geo: EimiEngine.Geo,
    val colArgb: Int,
)
