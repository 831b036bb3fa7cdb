package ru.valvotra.vpn.ui.compose.eimi

/** One animation frame: scene geometry plus the animation values. */
class WorldFrame(
    val scenes: List<SceneOut>,
    val t: Double,
    val calm: Boolean,
    val fog: Double,
    val arriveId: String?,
    val arriveK: Double,
    val homeLife: DoubleArray,
    val flagIn: Map<String, Double>,
    val land: Map<String, Double>,
    val rise: Map<String, Double>,
    val spark: Map<String, Double>,
    val lit: Map<String, Double>,
    val dest: String?,
)
