package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.sin

/**
 * Scene art in world units (x −260..260, horizon at [HZ]): the scenes by id, built once and
 * kept, and the helpers the scene builders share.
 */
object WorldArt {
    private val built = HashMap<String, Scene>()

    /** The scene for "home" or a server id; an unknown id gets the "auto" scene. */
    fun scene(id: String): Scene = built.getOrPut(id) {
        val b = CountryScenes.builders()
        (b[id] ?: b.getValue("auto"))()
    }

    /** [n] stars spread over the sky between [y0] and [y1]. */
    fun stars(rng: Rng32, n: Int, y0: Double = -265.0, y1: Double = -60.0): List<Star> = List(n) {
        Star(
            f1(-250 + rng.next() * 500), f1(y0 + rng.next() * (y1 - y0)), f1(0.5 + rng.next() * 0.9),
            f1(0.3 + rng.next() * 0.6), rng.next() < 0.35, f1(rng.next() * PI * 2),
        )
    }

    /** Windows in a grid inside each (x, width, height) block standing on the horizon; each is
     *  kept with chance [density] and gets a random band 0..5. */
    fun windowsIn(boxes: List<DoubleArray>, rng: Rng32, density: Double): List<Win> {
        val out = ArrayList<Win>()
        for ((x, w, h) in boxes) {
            var wy = HZ - h + 4
            while (wy + 3 <= HZ - 3) {
                var wx = x + 3
                while (wx + 2.4 <= x + w - 2) {
                    if (rng.next() < density) out += Win(f1(wx), f1(wy), 2.4f, 3f, (rng.next() * 6).toInt().coerceAtMost(5))
                    wx += 5.0
                }
                wy += 6.0
            }
        }
        return out
    }

    /** One path of (x, width, height) blocks standing on the horizon. */
    fun blocksP(boxes: List<DoubleArray>): Path = Path().apply {
        for ((x, w, h) in boxes) {
            moveTo(f1(x), HZ); lineTo(f1(x), f1(HZ - h)); lineTo(f1(x + w), f1(HZ - h)); lineTo(f1(x + w), HZ); close()
        }
    }

    /** Adds a gabled house to [path]: walls up to half the width below the top, then the roof. */
    fun gableP(x: Double, w: Double, h: Double, path: Path) {
        path.moveTo(f1(x), HZ)
        path.lineTo(f1(x), f1(HZ - h + w / 2))
        path.lineTo(f1(x + w / 2), f1(HZ - h))
        path.lineTo(f1(x + w), f1(HZ - h + w / 2))
        path.lineTo(f1(x + w), HZ)
        path.close()
    }

    /** A silhouette filled with [fill] and rim-lit along its edge in [edge]. */
    fun rim(scope: DrawScope, path: Path, fill: Color, edge: Color, width: Float = 0.8f) {
        scope.fill(path, fill)
        scope.stroke(path, edge, width, 0.55f, join = StrokeJoin.Round)
    }

    /** The stars; twinkling ones breathe unless [calm]. */
    fun drawStars(scope: DrawScope, stars: List<Star>, t: Double, calm: Boolean) {
        for (s in stars) {
            val k = if (s.twinkle && !calm) (0.55 + 0.45 * sin(t * 2.2 + s.ph)).toFloat() else 1f
            scope.circle(s.x, s.y, s.r, Color.White, s.o * k)
        }
    }
}
