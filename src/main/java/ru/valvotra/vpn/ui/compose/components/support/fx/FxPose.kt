package ru.valvotra.vpn.ui.compose.components.support.fx

import ru.valvotra.vpn.ui.compose.eimi.PoseInput

/**
 * FxPose — ввод позы для кадра эффекта.
 */
class FxPose {
    /**
     * The reference is never reassigned, so one PoseInput lives as long as this FxPose.
     */
    val p = PoseInput()

    var anger: Double = 0.0
}
