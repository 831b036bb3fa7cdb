package ru.valvotra.vpn.ui.compose.components.support.fx

/** Кадр края: геометрия, поза, затемнение, кулаки и доп. отрисовка. */
class EdgeFrame(
    val t: EdgeT,
    val pose: FxPose,
    val scrim: Double,
    val puff: Double = 0.0,
    val fistR: FxFist? = null,
    val fistL: FxFist? = null,
    val draw: (Hands, PathPool) -> List<Prim> = { _, _ -> emptyList() },  // примитивы поверх рук
)
