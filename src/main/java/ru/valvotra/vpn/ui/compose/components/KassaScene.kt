package ru.valvotra.vpn.ui.compose.components

/**
 * Inputs for the kassa animation scene: clocks, timings, landmarks and layout fit.
 */
class KassaScene(
    val clock: () -> Float,
    val impactMs: Float,
    val seatLand: FloatArray,
    val still: Boolean,
    val anchors: KassaAnchors,
    val autoClose: Boolean,
    val countdown: () -> Float,
    val paidFit: PaidFit,
)
