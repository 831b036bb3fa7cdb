package ru.valvotra.vpn.ui.compose.eimi

/**
 * Поза кадра — что рисовать, без единой команды рисования.
 */
class Pose(
    val sh: Double, val ty: Double,
    val sxb: Double, val sy: Double, val rot: Double, val shineDx: Double,
    val legs: List<LegPose>,
    val cx0: Double, val cy0: Double, val jointX: Double, val jointY: Double,
    val headX: Double, val headY: Double, val knobY: Double, val tilt: Double,
    val stalks: List<DoubleArray>,
    val eyeL: EyePose, val eyeR: EyePose,
    val cheeks: Double, val gear: Double,
    val heart: Double, val heartScale: Double, val glowScale: Double,
    val glowA: Double, val flag: String,
    val hfA: Double, val hOpen: Double, val sw: Double, val glass: Double,
    val backsOn: Boolean, val rimA: Double, val shineA: Double, val slotA: Double,
    val armR: ArmPose, val armL: ArmPose,
    val headTop: Double,
)
