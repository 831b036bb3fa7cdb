/*
 * Builds the geometry of animated ink strokes as Compose Paths. buildRoute samples chains of fixed
 * cubic segments into a Route holding position, width and normalized time per sample. routeIdx,
 * routeAt, ribbonPath and routeLinePath turn a time or index range of a Route into Paths through a
 * HeartAt mapping. A second family works on any point list: mkStroke builds a StrokeT with
 * arc-length fractions, timing and normals, lookups read it, and ribbon outlines a sub-range that
 * inkPrims layers into several Prims. Smaller helpers build heart, Bézier and polyline points,
 * cord strokes, arm angles and droplets.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import ru.valvotra.vpn.ui.compose.eimi.Svg

internal const val INK_HOT_LEN = 0.13
internal const val TIP_OFF = 5.0

/**
 * Six cubic Bézier segments of four control points each, in the raw frame that hu normalizes. Each
 * segment ends where the next begins, so the chain runs from (32, 56.4) through (32, 46.7) and
 * back to (32, 56.4).
 */
private val HSEG = arrayOf(
    arrayOf(
        doubleArrayOf(32.0, 56.4),
        doubleArrayOf(26.2, 52.6),
        doubleArrayOf(24.6, 49.6),
        doubleArrayOf(24.6, 47.6),
    ),
    arrayOf(
        doubleArrayOf(24.6, 47.6),
        doubleArrayOf(24.6, 45.5),
        doubleArrayOf(26.2, 44.1),
        doubleArrayOf(28.0, 44.1),
    ),
    arrayOf(
        doubleArrayOf(28.0, 44.1),
        doubleArrayOf(29.7, 44.1),
        doubleArrayOf(31.0, 45.1),
        doubleArrayOf(32.0, 46.7),
    ),
    arrayOf(
        doubleArrayOf(32.0, 46.7),
        doubleArrayOf(33.0, 45.1),
        doubleArrayOf(34.3, 44.1),
        doubleArrayOf(36.0, 44.1),
    ),
    arrayOf(
        doubleArrayOf(36.0, 44.1),
        doubleArrayOf(37.8, 44.1),
        doubleArrayOf(39.4, 45.5),
        doubleArrayOf(39.4, 47.6),
    ),
    arrayOf(
        doubleArrayOf(39.4, 47.6),
        doubleArrayOf(39.4, 49.6),
        doubleArrayOf(37.8, 52.6),
        doubleArrayOf(32.0, 56.4),
    ),
)

/**
 * hu(32.0, 46.7) gives (0, -3.3/14.8 ≈ -0.223). cuspTime reads its y value as the target for the
 * non-tip search.
 */
internal val DIP = hu(32.0, 46.7)
/**
 * hu(32.0, 56.4) gives (0, 6.4/14.8 ≈ 0.432).
 */
internal val TIP = hu(32.0, 56.4)

internal val INK_CAM = listOf(
    InkLayer(3.1, 0.070, Svg.rgb("#FFE3A8")),
    InkLayer(1.85, 0.17, Svg.rgb("#FFE3A8")),
    InkLayer(1.0, 0.95, Svg.rgb("#FFE3A8")),
)
internal val INK_HOT = InkLayer(0.42, 0.92, Color.White)

/**
 * Moves (32, 50) to the origin and divides by 14.8, so 14.8 raw units become 1. Example: (46.8,
 * 50) maps to (1, 0).
 */
internal fun hu(x: Double, y: Double): DoubleArray {
    val s = (x - 32.0) / 14.8
    return doubleArrayOf(s, (y - 50.0) / 14.8)
}

/**
 * Samples the cubic Bernstein form at t = i/n for i in 0..n, giving n + 1 points including both
 * endpoints. With rev set, the list is reversed, so a segment can be walked backwards.
 */
private fun cubicPts(c: Array<DoubleArray>, n: Int, rev: Boolean): MutableList<DoubleArray> {
    val out = ArrayList<DoubleArray>(n + 1)
    for (i in 0..n) {
        val t = i.toDouble() / n
        val mt = 1 - t
        val a = mt * mt * mt
        val b = 3 * mt * mt * t
        val cc = 3 * mt * t * t
        val dd = t * t * t
        out.add(DoubleArray(2) { k -> a * c[0][k] + b * c[1][k] + cc * c[2][k] + dd * c[3][k] })
    }
    if (rev) out.reverse()
    return out
}

internal fun buildRoute(
    segs: List<Pair<Int, Boolean>>,
    flick: Pair<DoubleArray, DoubleArray>? = null,
    n: Int = 150,
    wob: Double = 0.007,
    seed: Double = 0.0,
    drift: DoubleArray = doubleArrayOf(0.0, 0.0),
): Route {
    // Each segment index is sampled at 48 steps, giving 49 points. After the first segment, the
    // leading point is dropped because it repeats the previous segment's end. So k segments yield
    // 49 + 48·(k − 1) points.
    val rawPts = ArrayList<DoubleArray>()
    for ((si, rev) in segs) {
        val c = cubicPts(HSEG[si], 48, rev)
        if (rawPts.isNotEmpty()) c.removeAt(0)
        rawPts.addAll(c)
    }
    // flicked records how many points come from the segments, before any flick points are
    // appended.
    val flicked = rawPts.size
    if (flick != null) {
        val (con, end) = flick
        val start = rawPts.last()
        // Appends a 16-point quadratic tail from the last point, through con, to end. t starts at
        // 1/16, so the shared start point is not repeated.
        for (i in 1..16) {
            val t = i / 16.0
            val mt = 1 - t
            val b = DoubleArray(2) { k -> mt * mt * start[k] + 2 * mt * t * con[k] + t * t * end[k] }
            rawPts.add(b)
        }
    }
    val rp = rawPts.map { hu(it[0], it[1]) }
    val m = rp.size
    val acc = DoubleArray(m)
    // acc holds the cumulative polyline length in the normalized frame, and total is the whole
    // length.
    for (i in 1 until m) acc[i] = acc[i - 1] + hypot(rp[i][0] - rp[i - 1][0], rp[i][1] - rp[i - 1][1])
    val total = acc[m - 1]
    // baked is the fraction of the length at which the flick starts. It is 1.0 when there is no
    // flick, so the speed and width branches keyed on u > baked never fire.
    val baked = flick?.let { acc[flicked - 1] / total } ?: 1.0

    val kx = DoubleArray(n)
    val ky = DoubleArray(n)
    var k = 1
    // Resamples to n points evenly spaced in arc length. k only moves forward, so the walk is
    // linear overall. The 1e-9 floor avoids dividing by a zero-length step. Example: with n = 150,
    // sample i sits at i/149 of total.
    for (i in 0 until n) {
        val s = i.toDouble() / (n - 1) * total
        while (k < m - 1 && acc[k] < s) k++
        val f = (s - acc[k - 1]) / max(1e-9, acc[k] - acc[k - 1])
        kx[i] = lerpD(rp[k - 1][0], rp[k][0], f)
        ky[i] = lerpD(rp[k - 1][1], rp[k][1], f)
    }

    val baseX = DoubleArray(n)
    val baseY = DoubleArray(n)
    for (i in 0 until n) {
        val a = kx[max(0, i - 1)]
        val b = kx[min(n - 1, i + 1)]
        val c2 = ky[max(0, i - 1)]
        val d = ky[min(n - 1, i + 1)]
        var dl = hypot(b - a, d - c2)
        if (dl == 0.0) dl = 1.0
        val u = i.toDouble() / (n - 1)
        // The offset is wob times the sum of two sines, the second at half amplitude. So its size
        // never exceeds 1.5·wob. seed shifts both phases, which makes each route wobble
        // differently.
        val offset = wob * (sin(8.168140899333462 * u + seed) + sin(u * 19.477874452256717 + 2 * seed) * 0.5)
        // The offset is applied along the unit normal from the neighbour difference, (−(d − c2), b
        // − a)/dl. drift is added in proportion to u², so it is zero at the start and reaches its
        // full value at the end.
        baseX[i] = kx[i] - (d - c2) / dl * offset + drift[0] * u * u
        baseY[i] = ky[i] + (b - a) / dl * offset + drift[1] * u * u
    }

    // h is the spacing of the evenly resampled points. It is reused as the step length when
    // accumulating time.
    val h = total / (n - 1)
    val curv = DoubleArray(n)
    for (i in 0 until n) {
        val a = max(0, i - 3); val b = min(n - 1, i + 3)
        // Uses points i−3, i and i+3, clamped at the ends. area is |2·cross|, which is four times
        // the triangle area. So denom = 4A/(abc) is 1/R, and curv ends up holding the circumradius
        // R clamped to [0.012, 1.2]. Straight or degenerate triples hit the 1e-6 floor and clamp
        // to 1.2.
        val cross = (baseX[i] - baseX[a]) * (baseY[b] - baseY[a]) - (baseY[i] - baseY[a]) * (baseX[b] - baseX[a])
        val da = hypot(baseX[i] - baseX[a], baseY[i] - baseY[a])
        val db = hypot(baseX[b] - baseX[i], baseY[b] - baseY[i])
        val dc = hypot(baseX[b] - baseX[a], baseY[b] - baseY[a])
        val area = abs(2 * cross)
        val denom = max(1e-6, area / max(1e-9, da * db * dc))
        curv[i] = max(0.012, min(1.2, 1.0 / denom))
    }

    // A nine-point moving average of curv, with indices clamped at both ends.
    val sm = DoubleArray(n) { i ->
        var sum = 0.0
        for (o in -4..4) sum += curv[min(n - 1, max(0, i + o))]
        sum / 9.0
    }
    // Speed grows with the cube root of the smoothed radius, so tight bends are drawn slower. It
    // is multiplied by a ramp starting at 0.35 over the first 8% of u. Past baked it is multiplied
    // by 1.6, so the flick runs faster.
    val spd = DoubleArray(n) { i ->
        val u = i.toDouble() / (n - 1)
        val cap = 0.35 + 0.65 * ss(u / 0.08)
        var sp = cbrt(sm[i]) * cap
        if (u > baked) sp *= 1.6
        sp
    }
    val arc = DoubleArray(n)
    // Each step adds h divided by the mean speed of its two samples, which is the time spent on
    // that step. tt normalizes this to 0..1, so it becomes Route.t, the time fraction at each
    // sample.
    for (i in 1 until n) arc[i] = arc[i - 1] + h / (((spd[i] + spd[i - 1]) / 2))
    val tt = DoubleArray(n) { arc[it] / arc[n - 1] }

    val mean = spd.sum() / n
    // Slower samples get wider. rel = (mean/spd)^0.75, clamped to [0.45, 1.9]. Example: spd =
    // mean/2 gives 2^0.75 ≈ 1.68.
    val rel = DoubleArray(n) { max(0.45, min(1.9, (mean / spd[it]).pow(0.75))) }
    val relS = DoubleArray(n) { i ->
        var sum = 0.0
        for (o in -3..3) sum += rel[min(n - 1, max(0, i + o))]
        sum / 7.0
    }
    // Width multiplies three factors. The first is smoothed rel. The second is an entry factor
    // from 0.38 plus ss over the first 4% of u, plus a bumpD term. The third is an exit taper: 1 −
    // 0.92·ss of progress through the flick, or 1 − 0.55·ss over the last 6% when there is no
    // flick.
    val ws = DoubleArray(n) { i ->
        val u = i.toDouble() / (n - 1)
        val fin = 0.38 + 0.62 * ss(u / 0.04) + 0.12 * bumpD(u / 0.06)
        val flickerF = if (flick != null) {
            1.0 - 0.92 * ss((u - baked) / (1.0 - baked))
        } else {
            1.0 - 0.55 * ss((u - 0.94) / 0.06)
        }
        relS[i] * fin * flickerF
    }
    // Route receives the wobbled positions, widths ws, time fractions tt, sample count, unwobbled
    // length and the flick start.
    return Route(baseX, baseY, ws, tt, n, total, baked)
}

/**
 * Inverts Route.t, which rises from 0 to 1, by binary search and returns a fractional sample
 * index. Example: tau = 0.5 between t[lo] = 0.49 and t[hi] = 0.51 gives lo + 0.5.
 */
internal fun routeIdx(r: Route, tau: Double): Double {
    if (tau <= 0) return 0.0; if (tau >= 1) return (r.n - 1).toDouble()
    var lo = 0; var hi = r.n - 1
    while (hi - lo > 1) { val mid = (lo + hi) shr 1; if (r.t[mid] < tau) lo = mid else hi = mid }
    return lo + (tau - r.t[lo]) / max(1e-9, r.t[hi] - r.t[lo])
}

/**
 * Returns x, y and width interpolated at a fractional index. The segment index is clamped to [0,
 * n−2], so the last segment can be read at f = n − 1.
 */
internal fun routeAt(r: Route, f: Double): DoubleArray {
    val i = max(0, min(r.n - 2, floor(f).toInt()))
    val t = c01(f - i)
    return doubleArrayOf(
        lerpD(r.xs[i], r.xs[i + 1], t),
        lerpD(r.ys[i], r.ys[i + 1], t),
        lerpD(r.w[i], r.w[i + 1], t),
    )
}

/**
 * Outlines the Route between fractional indices f0a and f1a, clamped to [0, n−1]. It returns false
 * and leaves out reset when the span is under 0.3 samples. Positions pass through map and widths
 * are scaled by wmul only. Samples are taken at the exact start, at every integer index strictly
 * inside, and at the exact end.
 */
internal fun ribbonPath(r: Route, f0a: Double, f1a: Double, map: HeartAt, wmul: Double, out: Path): Boolean {
    out.reset()
    val e = min(f1a, (r.n - 1).toDouble())
    val s = max(0.0, f0a)
    if (e - s < 0.3) return false
    val cxs = ArrayList<Double>(); val cys = ArrayList<Double>(); val cws = ArrayList<Double>()
    fun push(f: Double) {
        val q = routeAt(r, f)
        cxs.add(map.mapX(q[0], q[1])); cys.add(map.mapY(q[0], q[1])); cws.add(q[2] * wmul)
    }
    push(s)
    var i = kotlin.math.floor(s).toInt() + 1
    while (i < e) { push(i.toDouble()); i++ }
    push(e)
    val m = cxs.size
    var lx = DoubleArray(m); var ly = DoubleArray(m); var rx = DoubleArray(m); var ry = DoubleArray(m)
    val tx = DoubleArray(m); val ty = DoubleArray(m)
    // The tangent comes from the mapped neighbours. Left and right edge points sit half the width
    // away along (−ty, tx) and (ty, −tx). A zero-length difference falls back to dl = 1 to avoid
    // dividing by zero.
    for (k in 0 until m) {
        val a = max(0, k - 1); val b = min(m - 1, k + 1)
        var dl = hypot(cxs[b] - cxs[a], cys[b] - cys[a]); if (dl == 0.0) dl = 1.0
        tx[k] = (cxs[b] - cxs[a]) / dl; ty[k] = (cys[b] - cys[a]) / dl
        val hw = cws[k] / 2
        lx[k] = cxs[k] - ty[k] * hw; ly[k] = cys[k] + tx[k] * hw
        rx[k] = cxs[k] + ty[k] * hw; ry[k] = cys[k] - tx[k] * hw
    }
    out.moveTo(lx[0].toFloat(), ly[0].toFloat())
    for (k in 1 until m) out.lineTo(lx[k].toFloat(), ly[k].toFloat())
    // Adds three points at 45°, 90° and 135° on a half-width arc. The arc starts next to the
    // left-edge side and bulges along sign·tangent. So the end cap (sign 1) rounds forward and the
    // start cap (sign −1) rounds backward.
    fun cap(i2: Int, sign: Double) {
        val ux = tx[i2] * sign; val uy = ty[i2] * sign
        val hw = cws[i2] / 2
        for (j in 1..3) {
            val th = j / 4.0 * PI
            val c = cos(th); val sn = sin(th)
            val px = cxs[i2] + (-uy * 1 * c + ux * sn) * hw
            val py = cys[i2] + (ux * 1 * c + uy * sn) * hw
            out.lineTo(px.toFloat(), py.toFloat())
        }
    }
    cap(m - 1, 1.0)
    // The right edge is walked backwards, so left edge, end cap, right edge and start cap form one
    // closed loop.
    for (k in m - 1 downTo 0) out.lineTo(rx[k].toFloat(), ry[k].toFloat())
    cap(0, -1.0)
    out.close()
    return true
}

/**
 * Builds an open polyline rather than an outline. Any pre points come first, then Route samples
 * from floor(f0), then the exact point at f1a. The start is snapped down to an integer sample, not
 * interpolated.
 */
internal fun routeLinePath(
    r: Route, f0: Double, f1a: Double, map: HeartAt,
    out: Path, pre: List<DoubleArray>? = null, append: Boolean = false,
): Boolean {
    // With append, existing contents are kept. The first point still issues moveTo, so the new
    // line starts its own contour.
    if (!append) out.reset()
    val e = min(f1a, (r.n - 1).toDouble())
    var first = true
    var count = 0
    fun mv(x: Double, y: Double) {
        if (first) { out.moveTo(x.toFloat(), y.toFloat()); first = false } else out.lineTo(x.toFloat(), y.toFloat())
        count++
    }
    if (pre != null) for (p in pre) mv(p[0], p[1])
    var i = max(0, kotlin.math.floor(f0).toInt())
    while (i < e) { mv(map.mapX(r.xs[i], r.ys[i]), map.mapY(r.xs[i], r.ys[i])); i++ }
    val q = routeAt(r, e)
    mv(map.mapX(q[0], q[1]), map.mapY(q[0], q[1]))
    // Returns true only when at least two points were added, that is, when a visible segment
    // exists.
    return count >= 2
}

/**
 * With tip set, it picks the sample with the largest y. Otherwise it picks the sample minimizing
 * |x| + |y − DIP y|, the L1 distance to (0, DIP y). The chosen sample's time fraction is scaled by
 * d, offset by t0 and rounded to two decimals. Example: t = 0.5, d = 2, t0 = 0.3 gives 1.3.
 */
internal fun cuspTime(r: Route, t0: Double, d: Double, tip: Boolean): Double {
    val n = r.n
    var bi = 0
    var best = -1e9
    for (i in 0 until n) {
        val s: Double = if (tip) r.ys[i] else -abs(r.xs[i]) - abs(r.ys[i] - DIP[1])
        if (s > best) { best = s; bi = i }
    }
    return Math.round((d * r.t[bi] + t0) * 100) / 100.0
}

/**
 * Measures from (32 + 13.6·sg, ty + 52), with dx multiplied by sg so the two sides mirror.
 * atan2(dx, dy) measures the angle from +y toward +x, and it is shifted into [0, 360). Length
 * loses 10.6 and is floored at 5.4. Example: dx = 0, dy = 20 gives deg 0, L = 9.4 and ext ≈
 * (9.4/5.4 − 1)/1.6 ≈ 0.46.
 */
internal fun penArm(sg: Double, gx: Double, gy: Double, ty: Double): ArmDegExt {
    val dx = sg * (gx - (32 + 13.600000000000001 * sg))
    val dy = gy - (ty + 52)
    val L = max(5.4, hypot(dx, dy) - 5 - 5.6)
    val deg = atan2(dx, dy) * 180 / PI
    val nd = if (deg < 0) deg + 360 else deg
    return ArmDegExt(nd, (L / 5.4 - 1) / 1.6)
}

/**
 * Blends deg and ext independently with the same factor kk, with degrees mixed as plain numbers.
 */
internal fun lerpArm(a: ArmDegExt, b: ArmDegExt, kk: Double) =
    ArmDegExt(lerpD(a.deg, b.deg, kk), lerpD(a.ext, b.ext, kk))

/**
 * Parametric heart curve. x = 16·sin³θ, mirrored by dir, and y is negated for a downward-growing
 * screen y, then shifted by −2.5. Example: θ = 0 gives (0, −7.5), θ = π gives (0, 14.5), and θ =
 * π/2 gives x = 16·dir.
 */
internal fun heartXY(th: Double, dir: Double): DoubleArray {
    val s = sin(th)
    return doubleArrayOf(
        dir * 16 * s * s * s,
        -(13 * cos(th) - 5 * cos(2 * th) - 2 * cos(3 * th) - cos(4 * th)) - 2.5,
    )
}

/**
 * Returns m + 1 points from th0 to th1. Since the curve spans x from −16 to 16, s = w/32 scales it
 * to width w. warp sees the angle and the unscaled point before scaling and centring at (cx, cy).
 */
internal fun heartPts(
    cx: Double, cy: Double, w: Double,
    th0: Double, th1: Double, dir: Double, m: Int,
    warp: ((Double, Double, Double) -> DoubleArray)? = null,
): List<DoubleArray> {
    val s = w / 32.0
    return (0..m).map { i ->
        val th = th0 + (th1 - th0) * i / m
        var p = heartXY(th, dir)
        if (warp != null) p = warp(th, p[0], p[1])
        doubleArrayOf(cx + p[0] * s, cy + p[1] * s)
    }
}

/**
 * Arc-length fractions u come from cumulative length. Curvature is the wrapped tangent-angle
 * change across ±4 samples divided by their length. dyn passes vf the clamp of (curv/median +
 * 0.02)^(−1/3)/1.5 to [0.3, 1]. Example: curv equal to the median gives ≈ 0.66. Time integrates du
 * over the mean dyn and is rescaled to end at d. Normals are (−dy, dx) over ±3 samples.
 */
internal fun mkStroke(pts: List<DoubleArray>, vf: (Double, Double) -> Double, wf: (Double, Double) -> Double, d: Double): StrokeT {
    val n = pts.size
    val acc = DoubleArray(n)
    for (i in 1 until n) acc[i] = acc[i - 1] + hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1])
    val total = acc[n - 1]
    val u = DoubleArray(n) { acc[it] / total }
    val th = DoubleArray(n) { atan2(pts[min(n - 1, it + 1)][1] - pts[max(0, it - 1)][1], pts[min(n - 1, it + 1)][0] - pts[max(0, it - 1)][0]) }
    val curv = DoubleArray(n) { i ->
        val a = max(0, i - 4); val b = min(n - 1, i + 4)
        abs(atan2(sin(th[b] - th[a]), cos(th[b] - th[a]))) / max(1e-3, acc[b] - acc[a])
    }
    // Takes the middle element of the sorted curvatures as the median. A zero median becomes 1e-3,
    // so curv/med stays finite.
    val med = run { val s = curv.sortedArray(); s[n shr 1].takeIf { it != 0.0 } ?: 1e-3 }
    val dyn = DoubleArray(n) { i -> vf(u[i], max(0.3, min(1.0, (curv[i] / med + 0.02).pow(-1.0 / 3.0) / 1.5))) }
    val tt = DoubleArray(n)
    for (i in 1 until n) tt[i] = tt[i - 1] + (u[i] - u[i - 1]) / ((dyn[i] + dyn[i - 1]) / 2)
    val tTot = tt[n - 1]
    for (i in 0 until n) tt[i] = tt[i] / tTot * d
    val wArr = DoubleArray(n) { wf(u[it], dyn[it]) }
    val nx = DoubleArray(n); val ny = DoubleArray(n)
    for (i in 0 until n) {
        val a = max(0, i - 3); val b = min(n - 1, i + 3)
        var dl = hypot(pts[b][0] - pts[a][0], pts[b][1] - pts[a][1]); if (dl == 0.0) dl = 1.0
        nx[i] = -(pts[b][1] - pts[a][1]) / dl; ny[i] = (pts[b][0] - pts[a][0]) / dl
    }
    return StrokeT(pts, u, tt, wArr, dyn, nx, ny, total, n, d)
}

/**
 * For ascending arr, finds lo such that arr[lo] ≤ x < arr[lo + 1]. The result stays within [0,
 * size − 2] for arrays of two or more.
 */
private fun bsearch(arr: DoubleArray, x: Double): Int {
    var lo = 0; var hi = arr.size - 1
    while (hi - lo > 1) { val mid = (lo + hi) shr 1; if (arr[mid] <= x) lo = mid else hi = mid }
    return lo
}

/**
 * Converts an arc-length fraction to a fractional sample index, clamped to [0, n−1]. A zero-length
 * step divides by 1 instead.
 */
internal fun idxAt(st: StrokeT, uu: Double): Double {
    if (uu <= 0) return 0.0; if (uu >= 1) return (st.n - 1).toDouble()
    val i = bsearch(st.u, uu)
    return i + (uu - st.u[i]) / ((st.u[i + 1] - st.u[i]).takeIf { it != 0.0 } ?: 1.0)
}

/**
 * Maps time in [0, d] to an arc-length fraction by interpolating between the bracketing entries of
 * tt. It is the inverse direction of timeAtU.
 */
internal fun uAtTime(st: StrokeT, tau: Double): Double {
    if (tau <= 0) return 0.0
    if (tau >= st.d) return 1.0
    val i = bsearch(st.tt, tau)
    return st.u[i] + (tau - st.tt[i]) / ((st.tt[i + 1] - st.tt[i]).takeIf { it != 0.0 } ?: 1.0) * (st.u[i + 1] - st.u[i])
}

/**
 * Maps an arc-length fraction to time via idxAt, reading the neighbour index clamped at the last
 * sample.
 */
internal fun timeAtU(st: StrokeT, uu: Double): Double {
    val fi = idxAt(st, uu); val i = kotlin.math.floor(fi).toInt()
    return lerpD(st.tt[i], st.tt[min(i + 1, st.n - 1)], fi - i)
}

/**
 * Interpolates position, normal, width and u at a fractional index. The neighbour j is clamped so
 * the final sample can be read.
 */
internal fun sampleAt(st: StrokeT, fi: Double): Sample {
    val i = max(0, min(st.n - 1, kotlin.math.floor(fi).toInt()))
    val j = min(i + 1, st.n - 1); val f = fi - i
    return Sample(lerpD(st.pts[i][0], st.pts[j][0], f), lerpD(st.pts[i][1], st.pts[j][1], f),
        lerpD(st.nx[i], st.nx[j], f), lerpD(st.ny[i], st.ny[j], f), lerpD(st.w[i], st.w[j], f), lerpD(st.u[i], st.u[j], f))
}

internal fun ptAt(st: StrokeT, uu: Double) = sampleAt(st, idxAt(st, uu))

/**
 * Outlines the stroke between fractions u0 and u1. Half-width is (w·kw + aw)·mul(u), floored at
 * 0.025. Slices are taken at the exact ends and at every integer index between. The loop runs left
 * edge, end cap, reversed right edge, start cap. It returns false when the span is under 1e-4.
 */
internal fun ribbon(st: StrokeT, u0: Double, u1: Double, kw: Double, aw: Double, mul: ((Double) -> Double)?, out: Path): Boolean {
    out.reset()
    if (u1 - u0 < 1e-4) return false
    val i0 = idxAt(st, u0); val i1 = idxAt(st, u1)
    val lx = ArrayList<Double>(); val ly = ArrayList<Double>(); val rx = ArrayList<Double>(); val ry = ArrayList<Double>()
    val first = ribbonSlice(st, mul, kw, aw, lx, ly, rx, ry, i0)
    var i = kotlin.math.floor(i0).toInt() + 1
    while (i < i1) { ribbonSlice(st, mul, kw, aw, lx, ly, rx, ry, i.toDouble()); i++ }
    val last = ribbonSlice(st, mul, kw, aw, lx, ly, rx, ry, i1)
    out.moveTo(lx[0].toFloat(), ly[0].toFloat())
    for (k in 1 until lx.size) out.lineTo(lx[k].toFloat(), ly[k].toFloat())
    ribbonCap(out, last, 1.0)
    for (k in rx.size - 1 downTo 0) out.lineTo(rx[k].toFloat(), ry[k].toFloat())
    ribbonCap(out, first, -1.0)
    out.close()
    return true
}

/** Срез ленты в позиции [u]: добавляет левую/правую контурные точки и возвращает сэмпл с полушириной. */
private fun ribbonSlice(
    t: StrokeT, mul: ((Double) -> Double)?, kw: Double, aw: Double,
    lx: MutableList<Double>, ly: MutableList<Double>,
    rx: MutableList<Double>, ry: MutableList<Double>, u: Double,
): RibbonSlice {
    val s = sampleAt(t, u)
    val hw = max(0.05, (s.w * kw + aw) * (mul?.invoke(s.u) ?: 1.0)) / 2
    lx.add(s.x + s.nx * hw); ly.add(s.y + s.ny * hw); rx.add(s.x - s.nx * hw); ry.add(s.y - s.ny * hw)
    return RibbonSlice(s, hw)
}

/** Дуговые уголки торца: 5 точек дуги вокруг [cap]-края. */
private fun ribbonCap(out: Path, cap: RibbonSlice, sign: Double) {
    // The axis (ny, −nx) is the tangent for normals built as in mkStroke. Five points at 30°..150°
    // sweep from the left edge around to the right for sign 1, bulging forward. sign −1 starts at
    // the right edge and bulges backward.
    val ax = cap.s.ny * sign; val ay = -cap.s.nx * sign
    for (i in 1..5) {
        val th = i / 6.0 * PI
        val c = cos(th) * sign; val s = sin(th)
        val px = cap.s.x + cap.s.nx * cap.hw * c + cap.hw * ax * s
        val py = cap.s.y + cap.s.ny * cap.hw * c + cap.hw * ay * s
        out.lineTo(px.toFloat(), py.toFloat())
    }
}

/** Трансформ вокруг центра [cx];[cy] с масштабом [s] и сдвигом ([dx], [dy]). */
internal fun tfAbout(cx: Double, cy: Double, s: Double, dx: Double = 0.0, dy: Double = 0.0) =
    Tf(dx, dy, 0.0, s, cx, cy)

/** Слои чернильного штриха: HAZE, HALO, BODY, CORE и, при [hot] > 0.01, горячий кончик HOT. */
internal fun inkPrims(
    st: StrokeT, u0: Double, u1: Double, op: Double = 1.0,
    tf: Tf? = null, hot: Double = 0.0, hotLen: Double = 0.12, cool: Double? = null,
    pool: PathPool,
): List<Prim> {
    // Returns no layers for a span under 1e-4 or an opacity of 0.003 or less.
    if (u1 - u0 < 1e-4 || op <= 0.003) return emptyList()
    val w0 = st.w0
    val out = ArrayList<Prim>(5)
    val haze = pool.take()
    // Each layer is a ribbon with its own width and opacity. Haze is 2.1·w + 0.9·w0 at 3.5%
    // opacity. Halo is 1.5·w + 0.3·w0 at 13%. Body is 1.0·w, at opacity cool or 0.97. Core is
    // 0.36·w at 90%. All are multiplied by op. A path is taken from the pool even when its ribbon
    // is empty.
    if (ribbon(st, u0, u1, 2.1, w0 * 0.9, null, haze)) out.add(Prim(haze, InkEdge.HAZE, op = 0.035 * op, tf = tf))
    val halo = pool.take()
    if (ribbon(st, u0, u1, 1.5, w0 * 0.3, null, halo)) out.add(Prim(halo, InkEdge.HALO, op = 0.13 * op, tf = tf))
    val body = pool.take()
    if (ribbon(st, u0, u1, 1.0, 0.0, null, body)) out.add(Prim(body, InkEdge.BODY, op = (cool ?: 0.97) * op, tf = tf))
    val core = pool.take()
    if (ribbon(st, u0, u1, 0.36, 0.0, null, core)) out.add(Prim(core, InkEdge.CORE, op = 0.9 * op, tf = tf))
    if (hot > 0.01) {
        // The hot layer covers the last hotLen of the range, clamped to start no earlier than u0.
        // Its width multiplier is 0.25 + 0.75·ss of progress through that stretch.
        val ul = max(u0, u1 - hotLen)
        val hotPath = pool.take()
        if (ribbon(st, ul, u1, 0.62, w0 * 0.12, { v -> 0.25 + 0.75 * ss((v - ul) / hotLen) }, hotPath))
            out.add(Prim(hotPath, InkEdge.HOT, op = hot * op, tf = tf))
    }
    return out
}

/**
 * Samples the quadratic Bézier a–c–b at n + 1 evenly spaced t values, including both ends.
 */
internal fun quadPts(a: DoubleArray, c: DoubleArray, b: DoubleArray, n: Int): List<DoubleArray> =
    (0..n).map { i ->
        val t = i.toDouble() / n; val m = 1 - t
        DoubleArray(2) { k -> m * m * a[k] + 2 * m * t * c[k] + t * t * b[k] }
    }

/**
 * Places the control point at the midpoint x, and kk·length beyond the larger endpoint y. Example:
 * (0, 0) to (10, 0) with kk 0.2 gives (5, 2).
 */
internal fun sagCtrl(a: DoubleArray, b: DoubleArray, kk: Double = 0.2): DoubleArray {
    val len = hypot(b[0] - a[0], b[1] - a[1])
    return doubleArrayOf((a[0] + b[0]) / 2, max(a[1], b[1]) + kk * len)
}

/**
 * Cuts a polyline between arc lengths l0a and l1a, clamped to [0, len], using cum for cumulative
 * lengths. It returns nothing for spans under 0.5. Otherwise it returns the interpolated start,
 * the vertices strictly inside and the interpolated end.
 */
internal fun polySub(p: Poly, l0a: Double, l1a: Double): List<DoubleArray> {
    val f = max(0.0, l0a); val t = min(p.len, l1a)
    if (t - f < 0.5) return emptyList()
    fun at(d: Double): DoubleArray {
        val i = min(p.pts.size - 2, bsearch(p.cum, d))
        val fr = (d - p.cum[i]) / ((p.cum[i + 1] - p.cum[i]).takeIf { it != 0.0 } ?: 1.0)
        return doubleArrayOf(lerpD(p.pts[i][0], p.pts[i + 1][0], fr), lerpD(p.pts[i][1], p.pts[i + 1][1], fr))
    }
    val out = ArrayList<DoubleArray>()
    out.add(at(f))
    for (i in p.pts.indices) if (p.cum[i] > f && p.cum[i] < t) out.add(p.pts[i])
    out.add(at(t))
    return out
}

/**
 * Resets out and returns false for fewer than two points; otherwise draws straight segments,
 * closing the path when close is set.
 */
internal fun polyline(pts: List<DoubleArray>, out: Path, close: Boolean = false): Boolean {
    out.reset()
    if (pts.size < 2) return false
    out.moveTo(pts[0][0].toFloat(), pts[0][1].toFloat())
    for (i in 1 until pts.size) out.lineTo(pts[i][0].toFloat(), pts[i][1].toFloat())
    if (close) out.close()
    return true
}

/**
 * Three strokes share one Path object: widths cw, 0.6·cw and 0.16·cw. The thinnest has 55% opacity
 * and a Tf built from 0.0 and −0.14·cw.
 */
internal fun cordPrims(path: Path, cw: Double, op: Double = 1.0): List<Prim> =
    listOf(
        Prim(path, stroke = Svg.rgb("#06100b"), sw = cw, op = op, cap = true, join = true),
        Prim(path, stroke = Svg.rgb("#5f7d70"), sw = cw * 0.6, op = op, cap = true, join = true),
        Prim(path, stroke = Svg.rgb("#b9d0c4"), sw = cw * 0.16, op = 0.55 * op, cap = true, join = true, tf = Tf(0.0, -cw * 0.14)),
    )

/**
 * a is added to the launch angle, l scales the travel distance and k scales the radius by w0.
 */
private data class DropDef(val a: Double, val l: Double, val k: Double)

/** Покинувшие сердце чернила: каплевидные пэтчи, разлетаются и гаснут. */
internal fun dropletPrims(p0x: Double, p0y: Double, ang: Double, tau: Double, w: Double, w0: Double, pool: PathPool): List<Prim> {
    // Drops exist only for tau in [0, 0.6]. s rescales distances by w/393. grow = (1 − e^(−5τ))/5
    // levels off toward 0.2, so outward travel slows. The fall term fall/5·(τ − grow) keeps adding
    // downward motion. Example: τ = 0.2 gives grow ≈ 0.126.
    if (tau < 0 || tau > 0.6) return emptyList()
    val s = w / 393
    val fall = 900 * s
    val defs = listOf(DropDef(-0.35, 430.0, 0.55), DropDef(-0.08, 540.0, 0.42), DropDef(0.18, 380.0, 0.5), DropDef(0.42, 300.0, 0.34))
    val out = ArrayList<Prim>(defs.size)
    for (d in defs) {
        val an = ang + d.a
        val grow = (1 - exp(-5 * tau)) / 5
        val dx = p0x + cos(an) * d.l * s * grow
        val dy = p0y + sin(an) * d.l * s * grow + fall / 5 * (tau - grow)
        // Radius shrinks by up to 0.4·ss(τ/0.5), and opacity is 0.9·(1 − ss((τ − 0.12)/0.4)). Each
        // drop is an oval filled into a fresh pool path.
        val r = d.k * w0 * (1 - 0.4 * ss(tau / 0.5))
        val path = pool.take()
        path.addOval(Rect((dx - r).toFloat(), (dy - r).toFloat(), (dx + r).toFloat(), (dy + r).toFloat()))
        out.add(Prim(path, InkEdge.BODY,
            op = 0.9 * (1 - ss((tau - 0.12) / 0.4))))
    }
    return out
}
