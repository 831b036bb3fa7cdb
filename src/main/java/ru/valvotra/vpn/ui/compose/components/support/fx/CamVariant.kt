/*
 * Base scene: subclasses give hapt and frame. dur is te + 0.74, which is 3.88 for CamK3. The torso
 * appears after tF + tf + 0.07.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Сценарий помощника.
 */
abstract class CamVariant(
    val id: String,
    val p: DropP,
    val kind: Boolean,
    val hero: Double,
) {
    val te: Double
        get() = p.te

    val dur: Double
        get() = p.te + 0.74

    abstract val hapt: List<Pair<Double, String>>

    open fun blob(t: Double, l: Lay2): Blob = blobAt(t, l, p)

    open fun torsoAlpha(t: Double): Double = ss((t - p.tF - p.tf - 0.07) / 0.07)

    abstract fun frame(t: Double, l: Lay2): CamFrame
}
