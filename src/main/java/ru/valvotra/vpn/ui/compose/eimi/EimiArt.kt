/*
 * Holds the mascot's fixed drawing data. The companion keeps gradient stop tables and flat colors
 * shared by all instances. Each instance holds Compose paths, parsed from SVG path strings through
 * Svg.path or built procedurally at construction. Torso parts share one coordinate space centered
 * on x = 32. Eye, brow, foot, finger and gear shapes sit around a local origin. Properties
 * initialize top to bottom, so the bounds fields must stay below the paths they measure.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Static Eimi mascot artwork: palette gradient stops, paths built once per instance,
 * their precomputed bounds, and empty reusable paths for the movable parts.
 */
class EimiArt {

    /**
     * Each array pairs a stop offset in 0..1, listed in ascending order, with a color from
     * Svg.rgb; C_SUN starts at 0.5, so its inner half takes the first stop's color.
     */
    companion object {
        val C_BODY   = arrayOf(0f to Svg.rgb("#1f4434"), 0.6f to Svg.rgb("#0f271c"), 1f to Svg.rgb("#0b1c14"))
        val C_BACK   = arrayOf(0f to Svg.rgb("#0f251b"), 1f to Svg.rgb("#06120c"))
        val C_LID    = arrayOf(0f to Svg.rgb("#2c5a45"), 1f to Svg.rgb("#173729"))
        val C_SUN    = arrayOf(
            0.5f to Svg.rgb("#FFB46A", 0f), 0.86f to Svg.rgb("#FFB46A", 0.14f), 1f to Svg.rgb("#FFC98A", 0.4f),
        )
        val C_SHELL  = arrayOf(0f to Svg.rgb("#e6eee9"), 0.55f to Svg.rgb("#bccac2"), 1f to Svg.rgb("#7f9087"))
        val C_LID_U  = arrayOf(0f to Svg.rgb("#cfdad3"), 0.8f to Svg.rgb("#a7b6ad"), 1f to Svg.rgb("#93a39a"))
        val C_GLASS  = arrayOf(0f to Svg.rgb("#14302a"), 0.7f to Svg.rgb("#050e0b"), 1f to Svg.rgb("#010403"))
        val C_IRIS   = arrayOf(
            0f to Svg.rgb("#FFD98A"), 0.3f to Svg.rgb("#FFB25B"), 0.44f to Svg.rgb("#3fd0a2"),
            0.72f to Svg.rgb("#148066"), 1f to Svg.rgb("#06352a"),
        )
        val C_BROW = arrayOf(0f to Svg.rgb("#4c6b5d"), 0.45f to Svg.rgb("#1f3a2e"), 1f to Svg.rgb("#0d1d16"))
        val C_HEART = arrayOf(0f to Svg.rgb("#FFE3A8"), 0.45f to Svg.rgb("#FFB25B"), 1f to Svg.rgb("#FF7A6B"))
        val C_HGLOW = arrayOf(0f to Svg.rgb("#FFB25B", 0.4f), 1f to Svg.rgb("#FFB25B", 0f))
        val C_HLIGHT = arrayOf(
            0f to Svg.rgb("#FFF1CF", 0f), 0.55f to Svg.rgb("#FFD58A", 0.18f), 1f to Svg.rgb("#FF9A5B", 0.75f),
        )
        val C_HBACK = arrayOf(0f to Svg.rgb("#E9B866"), 1f to Svg.rgb("#9C6A2C"))

        val SLEEVE = Svg.rgb("#24302a")
        val LEG    = Svg.rgb("#1e2622")
        val NECK   = Svg.rgb("#3a4640")

        // Mascot palette.
        val HAND  = Svg.rgb("#26332c")
        val JOINT = Svg.rgb("#2a352f")

        val CHEEK = Svg.rgb("#FF7FB0")
    }

    // ── Mascot static geometry (build once) ──────────────────────────────────
    val body    = Svg.path("M21.2 45 H42.8 Q45.6 45 45.8 47.8 L46.4 67 Q46.4 70 43.4 70 H20.6 Q17.6 70 17.6 67 L18.2 47.8 Q18.4 45 21.2 45 Z")
    /**
     * Constructed empty, so it draws nothing until segments are added to it; the same holds for
     * the other bare Path() fields below.
     */
    val leg     = Path()
    val neck    = Path()
    val stalks  = Path()
    val arm     = Path()
    val lid     = Svg.path("M20 45.4 H44 Q45.4 45.4 45.4 46.9 V48.4 H18.6 V46.9 Q18.6 45.4 20 45.4 Z")
    val emblem  = Svg.path("M32 48.6 L39.2 50.7 V55.3 C39.2 59.1 36.4 61.4 32 62.6 C27.6 61.4 24.8 59.1 24.8 55.3 V50.7 Z")
    val heart   = Svg.path("M32 56.4 C26.2 52.6 24.6 49.6 24.6 47.6 C24.6 45.5 26.2 44.1 28 44.1 C29.7 44.1 31 45.1 32 46.7 C33 45.1 34.3 44.1 36 44.1 C37.8 44.1 39.4 45.5 39.4 47.6 C39.4 49.6 37.8 52.6 32 56.4 Z")
    val eye     = Svg.path("M-6.2 -3.6 C-5.2 -5.6 2.6 -6.8 5.6 -5.6 C7.8 -4.2 8 3.6 6 5.4 C3.4 6.8 -4.2 6.2 -6 4.4 C-7.2 2.6 -7.2 -1.6 -6.2 -3.6 Z")
    val brow    = Svg.path("M-4.3 -.1 C-3 -1.5 3 -1.5 4.3 -.1 C4.75 .35 4.45 1.05 3.8 .95 C2 .3 -2 .3 -3.8 .95 C-4.45 1.05 -4.75 .35 -4.3 -.1 Z")
    val browHi  = Svg.path("M-3.4 -.55 C-1.6 -1.15 1.6 -1.15 3.4 -.55")
    val browAcc = Svg.path("M-3.3 .62 C-1.4 .1 1.4 .1 3.3 .62")
    val foot    = Svg.path("M-6.6 0 C-6.6 -4.2 -3.2 -5 0 -5 C3.4 -5 6.8 -3.8 6.8 -1 V0 Z")
    val finger1 = Svg.path("M.5 -.7 Q3.2 -3.2 5.6 -1.4")
    val finger2 = Svg.path("M.5 .7 Q3.2 3.2 5.6 1.4")
    val shellHi = Svg.path("M-4.6 -4.6 C-1.6 -5.8 2.6 -6 4.6 -5")
    val glintArc   = Svg.path("M-3.5 3.1 Q-.8 4.9 2.9 4.1")
    val heartShine = Svg.path("M27.6 46.6 Q28.6 45.5 30 46.2")

    /** Radial fibers: 18 short spokes around (0.5, 0). */
    val fibers = Path().apply {
        for (k in 0 until 18) {
            // Angles step by PI/9 (20 degrees), so 18 spokes close the full circle; the 0.09 rad
            // offset starts k = 0 at about 5.2 degrees instead of on the x axis.
            val a = (k * PI) / 9 + 0.09
            val r1 = 1.95
            val r2 = 3.4
            moveTo(
                (0.5 + cos(a) * r1).toFloat(),
                (sin(a) * r1).toFloat(),
            )
            // The outer end turns 0.05 rad further than the inner one, so each spoke leans
            // slightly; radii 1.95 to 3.4 stay inside irisBox, whose half-width is 3.75 around the
            // same center (0.5, 0).
            val a2 = a + 0.05
            lineTo(
                (0.5 + cos(a2) * r2).toFloat(),
                (sin(a2) * r2).toFloat(),
            )
        }
    }

    /**
     * The pitch radius grows with tooth count: teeth = 12 at size 0.52 gives r = 3.12, tip =
     * 3.4424 and valley = 2.73. Each tooth centered at angle a gets four corners (valley, tip,
     * tip, valley) at ±0.95 and ±0.42 of step = PI/teeth. That leaves a 0.1·step valley gap before
     * the next tooth, which is 2·step away.
     */
    private fun gearPath(teeth: Int, size: Double = 0.52): Path {
        val r = size * teeth / 2
        val tip = r + size * 0.62
        val valley = r - size * 0.75
        val step = PI / teeth
        val toothHalf = .95 * step
        val flankHalf = step * 0.42
        val path = Path()
        var first = true
        for (k in 0 until teeth) {
            val a = (k * 2 * PI) / teeth
            for ((rr, aa) in listOf(
                valley to a - toothHalf, tip to a - flankHalf,
                tip to a + flankHalf, valley to a + toothHalf,
            )) {
                // Only the first corner uses moveTo; close() then joins the last valley back to
                // it, giving one closed outline.
                val x = round2(rr * cos(aa))
                val y = round2(rr * sin(aa))
                if (first) {
                    path.moveTo(x, y)
                    first = false
                }
                else path.lineTo(x, y)
            }
        }
        path.close()
        return path
    }

    /**
     * Rounds to two decimals, e.g. 3.4424 becomes 3.44 via Math.round(344.24) = 344.
     */
    private fun round2(v: Double): Float = (Math.round(v * 100) / 100.0).toFloat()

    /**
     * A rounded slot 20 wide and 5 tall in the lower body, whose outline reaches y = 70.
     */
    val gearWindow = Path().apply { addRoundRect(RoundRect(22f, 63.4f, 42f, 68.4f, CornerRadius(2f, 2f))) }
    /**
     * One gear per value in EimiGeom.GEAR_Z, in the same order, with each value used as its tooth
     * count.
     */
    val gears = EimiGeom.GEAR_Z.map { gearPath(it) }

    /**
     * The halves split at x = 32, the heart's axis of symmetry, and cover y 40 to 60, beyond the
     * heart's 44.1 to 56.4, so each clip holds one whole half.
     */
    val heartClipL = Path().apply { addRect(Rect(20f, 40f, 32f, 60f)) }
    val heartClipR = Path().apply { addRect(Rect(32f, 40f, 44f, 60f)) }

    val lidUF = Path()
    val lidUE = Path()
    val lidUH = Path()
    val lidDF = Path()
    val lidDE = Path()
    val flagPath = Path()

    // ── Precomputed local bounds ──
    val bodyBox  = body.getBounds()
    /**
     * Measured once at construction, so these boxes describe the paths as built.
     */
    val lidBox   = lid.getBounds()
    val eyeBox   = eye.getBounds()
    val browBox  = brow.getBounds()
    val footBox  = foot.getBounds()
    val heartBox = heart.getBounds()
    /**
     * Literal rather than measured: glassBox and irisBox are squares centered on (0.5, 0), 10.3
     * and 7.5 wide, and glowBox is a 22-unit square centered on (32, 50).
     */
    val glassBox = Rect(-4.65f, -5.15f, 5.65f, 5.15f)
    val irisBox  = Rect(-3.25f, -3.75f, 4.25f, 3.75f)
    val glowBox  = Rect(21f, 39f, 43f, 61f)
}
