package ru.valvotra.vpn.ui.compose.eimi

/** Снимок готового кадра. */
internal class EimiProbe(
    val t: Double,
    val app: String,
    val bub: EimiEngine.BubOut?,
    val plugPh: String,
    val plugId: String?,
    val plugType: String,
    val plugCur: Double,
    val plugX: Double,
    val plugY: Double,
    val feet: List<DoubleArray>,
    val eimiX: Double, val eimiY: Double,
    val handR: EimiEngine.Pt,
    val handL: EimiEngine.Pt,
    val lidsL: EyePose?,
    val lidsR: EyePose?,
    val blinkUp: Double, val blinkLow: Double, val blinkKind: String?,
    val symId: String?, val symLeaving: Boolean, val symK: Double, val symA: Double,
    val hfA: Double, val hOpen: Double,
    val heartA: Double, val beat: Double, val ring: Double, val stand: Double,
    val gx: Double, val gy: Double,
    val headX: Double,
)
