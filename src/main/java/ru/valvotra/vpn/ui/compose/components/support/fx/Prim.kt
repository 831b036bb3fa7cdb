package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// A path with optional fill, stroke, dash, transform and clip.
class Prim(
    val path: Path,
    val fill: Color? = null,
    val fillHeart: Boolean = false,
    val stroke: Color? = null,
    val sw: Double = 0.0,
    val op: Double = 1.0,
    val cap: Boolean = false,
    val join: Boolean = false,
    val dash: FloatArray? = null,
    val tf: Tf? = null,
    val clip: Rect? = null,
)
