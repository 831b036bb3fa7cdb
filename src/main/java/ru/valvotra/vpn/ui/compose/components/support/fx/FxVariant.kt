/*
 * Puts camera and edge variants behind one sealed type, copying their id, timings, kind flag and
 * haptics. Lookups scan a combined list that is built lazily.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

/** Единый реестр эффектов: cam- и edge-варианты под одним типом. */
sealed class FxVariant private constructor(
    val id: String,
    val dur: Double,
    val te: Double,
    val hero: Double,
    val kind: Boolean,
    val hapt: List<Pair<Double, String>>,
) {
    class Cam(val v: CamVariant) : FxVariant(v.id, v.dur, v.te, v.hero, v.kind, v.hapt)

    class Edge(val v: EdgeVariant) : FxVariant(v.id, v.dur, v.te, v.hero, v.kind, v.hapt)

    companion object {
        val ALL: List<FxVariant> by lazy {
            CAM_VARIANTS.map { Cam(it) } + EDGE_VARIANTS.map { Edge(it) }
        }

        val KINDS: List<String> by lazy { ALL.map { it.id } }

        /**
         * The first match wins, with cam variants checked before edge ones; an unknown id gives
         * null.
         */
        fun of(kind: String): FxVariant? = ALL.firstOrNull { it.id == kind }
    }
}
