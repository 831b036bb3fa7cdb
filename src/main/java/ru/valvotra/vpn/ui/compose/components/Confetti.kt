package ru.valvotra.vpn.ui.compose.components

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/** Какой залп: продление, места или подарок промокода. */
enum class SalvoKind { RENEW, SEATS, PROMO }

/**
 * Детерминированная система частиц конфетти.
 *
 * Все частицы спавнятся сразу в [Companion.build], а [Confetti] — плоский буфер для
 * рисования: времена спавна, траектории и геометрия считаются один раз, и кадр
 * ничего не создаёт, а лишь считает координаты по формулам [x] и [y].
 */
class Confetti private constructor(
    val size: Int,
    private val density: Float,
) {
    /**
     * Index of the next free particle; after build it equals size.
     */
    private var cursor = 0

    /**
     * Привязка частиц: [ANCHOR_SLOT] — к слоту, [ANCHOR_GIFT] — к подарку,
     * [ANCHOR_SEAT] + номер места — к месту.
     */
    internal val anchor = IntArray(size)
    internal val u = FloatArray(size)
    internal val v = FloatArray(size)

    /** Середина и ширина слота после [resolve]. */
    internal var slotMidX = 0f
    internal var slotMidY = 0f
    internal var slotWidth = 0f

    /** Привязаны ли уже частицы к экранным координатам. */
    var resolved = false
        private set

    internal val t0 = FloatArray(size)
    internal val life = FloatArray(size)
    internal val ox = FloatArray(size)
    internal val oy = FloatArray(size)
    internal val vx = FloatArray(size)
    internal val vy = FloatArray(size)
    internal val k = FloatArray(size)
    internal val g = FloatArray(size)

    internal val wa = FloatArray(size)
    internal val wf = FloatArray(size)
    internal val wp = FloatArray(size)

    internal val r0 = FloatArray(size)
    internal val rs = FloatArray(size)

    /** Фаза и скорость тряски в полёте. */
    internal val fp = FloatArray(size)
    internal val fs = FloatArray(size)

    /** Размеры в px; для всех форм, кроме [PAPER], высота нулевая. */
    internal val w = FloatArray(size)
    internal val h = FloatArray(size)

    /** [PAPER], [DOT], [CURL], [GLITTER] или [SPARK]. */
    internal val shape = IntArray(size)

    /** Индекс цвета. */
    internal val color = IntArray(size)

    /**
     * Рисуется ли частица поверх: искры, частицы подарка и мест, а также
     * крупные частицы (z ≥ [Z_FRONT]).
     */
    internal val front = BooleanArray(size)

    /** Вспышки — не больше [FLASHES]. */
    internal var flashes = 0
    internal val flashT0 = FloatArray(2)
    internal val flashDur = FloatArray(2)
    internal val flashWide = FloatArray(2)
    internal val flashHigh = FloatArray(2)
    internal val flashAlpha = FloatArray(2)

    fun isFront(i: Int) = front[i]

    fun isSpark(i: Int) = shape[i] >= SPARK

    fun startMs(i: Int) = t0[i]

    fun lifeMs(i: Int) = life[i]

    fun anchorOf(i: Int) = anchor[i]

    /** Жива ли частица [i] в момент [tMs]. */
    fun alive(i: Int, tMs: Float): Boolean {
        val age = tMs - t0[i]
        return age >= 0f && age <= life[i]
    }

    /** Положение частицы: скорость гасится сопротивлением, по иксу ещё и покачивание. */
    fun x(i: Int, tMs: Float): Float {
        // Neither x nor y checks age: before t0 or after life they extrapolate, so callers test
        // alive first. Until resolve runs, ox and oy are zero.
        val sec = ((tMs - t0[i]) / 1000f)
        // Horizontal speed decays with no gravity, so drift stops at ox + vx/k: vx 1000 with k 3
        // gives 333 px. The wobble amplitude grows with the same factor, so sway is zero at spawn.
        val decay = 1f - exp(-k[i] * sec)
        return ox[i] +
            vx[i] / k[i] * decay +
            wa[i] *
            sin(wf[i] * sec + wp[i]) *
            decay
    }

    fun y(i: Int, tMs: Float): Float {
        val sec = ((tMs - t0[i]) / 1000f)
        val decay = 1f - exp(-k[i] * sec)
        // Closed form of dv/dt = g − k·v, so the speed settles at terminal g/k. A burst particle
        // with gravity 1500 dp and drag 2.9 ends up falling at about 517 dp/s, times density, once
        // its launch speed has decayed.
        val terminal = g[i] / k[i]
        return oy[i] + (vy[i] - terminal) / k[i] * decay + terminal * sec
    }

    /**
     * Привязать частицы к экранным координатам якорей. Места, которых нет
     * в [ConfettiAnchors.seatX]/[ConfettiAnchors.seatY], берут середину слота.
     */
    fun resolve(a: ConfettiAnchors) {
        // Positions are rebuilt from u and v on every call, so resolve can run again when the
        // anchors move.
        repeat(size) { i ->
            val kind = anchor[i]
            when (kind) {
                ANCHOR_SLOT -> {
                    ox[i] = a.slotLeft + u[i] * (a.slotRight - a.slotLeft)
                    oy[i] = a.slotY + v[i]
                }
                ANCHOR_GIFT -> {
                    ox[i] = a.giftX + u[i]
                    oy[i] = a.giftY + v[i]
                }
                else -> {
                    val seat = kind - ANCHOR_SEAT
                    val seatX = if (seat >= 0 && seat < a.seatX.size) a.seatX[seat] else (a.slotLeft + a.slotRight) / 2f
                    val seatY = if (seat >= 0 && seat < a.seatY.size) a.seatY[seat] else a.slotY
                    ox[i] = seatX + u[i]
                    oy[i] = seatY + v[i]
                }
            }
        }
        slotMidX = (a.slotLeft + a.slotRight) / 2f
        slotMidY = a.slotY
        slotWidth = a.slotRight - a.slotLeft
        resolved = true
    }

    companion object {
        /** Формы частиц. */
        const val PAPER = 0
        const val DOT = 1
        const val CURL = 2
        const val GLITTER = 3
        const val SPARK = 5

        /** Якоря: слот, подарок и первое место (дальше — по номеру места). */
        const val ANCHOR_SLOT = 0
        const val ANCHOR_GIFT = 6
        const val ANCHOR_SEAT = 7

        /** Число частиц в каждой группе. */
        const val BURST = 160
        const val COLUMN = 44
        const val SPARKS = 14
        const val SEAT_POP = 12
        const val GIFT_POP = 30

        const val FLASHES = 2

        /** Начиная с этой глубины частица всегда рисуется поверх. */
        const val Z_FRONT = 1.05f

        private const val WHITE = 3

        /** Цвета блёсток подарка. */
        private val GLITTER_COLORS = intArrayOf(3, 5, 2)

        /** Доли цветов среди частиц. */
        private val COLOR_SHARE =
            floatArrayOf(0.30f, 0.20f, 0.15f, 0.15f, 0.12f, 0.08f)

        private val TAU = 6.2831855f
        private val HALF_PI = 1.5707964f

        fun build(
            kind: SalvoKind,
            impactMs: Float,
            seatLandMs: FloatArray,
            density: Float,
        ): Confetti {
            // Seats past the ninth get no pops, so seat anchors run at most to ANCHOR_SEAT + 8 =
            // 15.
            val seats = if (kind == SalvoKind.SEATS) seatLandMs.size.coerceAtMost(Kassa.MAX_NEW_SEATS) else 0
            val gift = if (kind == SalvoKind.PROMO) GIFT_POP else 0
            // Size must equal the number of put calls, since put writes at cursor with no bound
            // check. With 9 seats: 160 + 44 + 14 + 9·12 = 326; promo adds 30, matching GIFT_POP.
            val cnf = Confetti(BURST + COLUMN + SPARKS + seats * SEAT_POP + gift, density)

            cnf.burst(impactMs)
            if (seats > 0) cnf.seatPops(seatLandMs.copyOf(seats))
            if (gift > 0) cnf.giftPop(impactMs)
            return cnf
        }

        /** Случайное число → индекс цвета по долям [COLOR_SHARE]. */
        private fun colorOf(r: Float): Int {
            var acc = 0f
            repeat(COLOR_SHARE.size) { i ->
                acc += COLOR_SHARE[i]
                // Shares sum to 1.0. For r = 0.55 the sum passes 0.30 and 0.50 and stops at 0.65,
                // giving index 2. The trailing return 0 only covers float rounding near 1.
                if (r < acc) return i
            }
            return 0
        }

        /** Псевдослучайное [0, 1) из двух целых — детерминированно для каждой частицы. */
        internal fun rnd(
            i: Int,
            k: Int,
        ): Float {
            // Fractional part of a scaled sine gives a fixed value in [0, 1) for each (i, k) pair,
            // so the same salvo repeats exactly. Groups use disjoint seed ranges (0, 500, 700,
            // 4000 plus 50 per seat, 5000), and each property uses its own k.
            val d = sin(i * 127.1 + k * 311.7) * 43_758.5453
            return (d - floor(d)).toFloat()
        }
    }

    /** Основной залп из слота, колонна из его середины, искры и две вспышки. */
    private fun burst(t: Float) {
        val n = BURST
        repeat(n) { i ->
            // Веер по всей ширине слота.
            val t01 = (i + rnd(i, 11)) / n.toFloat()
            // Angle from vertical: about ±0.75 rad by position plus ±0.3 jitter. The sin and cos
            // below turn it into an upward velocity.
            val x = (t01 - 0.5f) * 1.5f + (rnd(i, 12) - 0.5f) * 0.60f
            val speed = 720f + rnd(i, 13) * 780f
            // The same rnd(i, 14) scales speed and z, so larger particles, which may be drawn in
            // front, also fly faster.
            put(
                seed = i,
                start = t + rnd(i, 15) * 50f,
                lifeMs = 1750f + rnd(i, 16) * 420f,
                anchor = ANCHOR_SLOT,
                ax = t01,
                ay = -2f,
                vxDp = sin(x) * speed * (0.72f + rnd(i, 14) * 0.56f),
                vyDp = -cos(x) * speed * (0.72f + rnd(i, 14) * 0.56f),
                drag = 2.9f + rnd(i, 17) * 0.7f,
                gravityDp = 1500f,
                z = 0.72f + rnd(i, 14) * 0.56f,
                shape = -1,
            )
        }

        // Колонна из середины слота, чуть позже залпа.
        repeat(COLUMN) { k ->
            val i = 500 + k
            val ang = (rnd(i, 12) - 0.5f) * 0.5f
            val spd = 1300f + rnd(i, 13) * 520f
            val z = 0.8f + rnd(i, 14) * 0.45f
            put(
                seed = i,
                start = t + 170f + rnd(i, 15) * 40f,
                lifeMs = 1700f + rnd(i, 16) * 380f,
                anchor = ANCHOR_SLOT,
                ax = 0.4f + rnd(i, 11) * 0.2f,
                ay = -2f,
                vxDp = sin(ang) * spd * z,
                vyDp = -cos(ang) * spd * z,
                drag = 2.6f + rnd(i, 17) * 0.5f,
                gravityDp = 1500f,
                z = z,
                shape = -1,
            )
        }

        // Искры: веер вверх и в стороны в момент залпа.
        repeat(SPARKS) { k ->
            val i = 700 + k
            val u = 0.2f + rnd(i, 11) * 0.6f
            val ang = (u - 0.5f) * 1.30f + (rnd(i, 12) - 0.5f) * 0.40f
            val spd = 800f + rnd(i, 13) * 650f
            spark(
                seed = i,
                start = t + rnd(i, 15) * 120f,
                lifeMs = 1500f + rnd(i, 16) * 400f,
                ax = u,
                vxDp = sin(ang) * spd,
                vyDp = -cos(ang) * spd,
                drag = 3.0f + rnd(i, 17) * 0.6f,
                gravityDp = 1400f,
            )
        }

        // Световые вспышки в момент удара.
        flash(t - 10f, dur = 420f, wide = 1.5f, high = 150f, alpha = 1.0f)
        flash(t + 160f, dur = 320f, wide = 0.8f, high = 110f, alpha = 0.7f)
    }

    /** Хлопок над каждым местом в момент его приземления. */
    private fun seatPops(landMs: FloatArray) {
        landMs.indices.forEach { s ->
            val base = 4000 + s * 50
            repeat(SEAT_POP) { k ->
                val i = base + k
                val spread = (rnd(i, 11) - 0.5f) * 2.4f
                // -π/2 points up on screen, where y grows downward; spread adds up to ±1.2 rad.
                val ang = -HALF_PI + spread
                val spd = 200f + rnd(i, 12) * 260f
                put(
                    seed = i,
                    start = landMs[s] + rnd(i, 14) * 30f,
                    lifeMs = 560f + rnd(i, 15) * 160f,
                    anchor = ANCHOR_SEAT + s,
                    ax = 0f,
                    ay = -4f,
                    vxDp = cos(ang) * spd,
                    vyDp = sin(ang) * spd,
                    drag = 4.2f,
                    gravityDp = 700f,
                    z = 0.7f + rnd(i, 13) * 0.4f,
                    shape = -1,
                ).also { idx ->
                    // Частицы мест мельче остальных.
                    w[idx] *= 0.7f
                    // h is zero for every shape except paper, so this only shrinks paper.
                    h[idx] *= 0.7f
                }
            }
        }
    }

    /** Хлопок над подарком; каждая третья частица — блёстка. */
    private fun giftPop(t: Float) {
        repeat(GIFT_POP) { i ->
            val seed = 5000 + i
            val ang = -HALF_PI + (rnd(seed, 11) - 0.5f) * 1.9f
            val spd = 280f + rnd(seed, 12) * 380f
            put(
                seed = seed,
                start = t + 60f + rnd(seed, 14) * 60f,
                lifeMs = 700f + rnd(seed, 15) * 260f,
                anchor = ANCHOR_GIFT,
                ax = (rnd(seed, 16) - 0.5f) * 16f,
                ay = -6f,
                vxDp = cos(ang) * spd,
                vyDp = sin(ang) * spd,
                drag = 3.6f,
                gravityDp = 900f,
                z = 0.75f + rnd(seed, 13) * 0.4f,
                shape = if (i % 3 == 0) GLITTER else -1,
            ).also { idx ->
                if (shape[idx] == GLITTER) color[idx] = GLITTER_COLORS[(i / 3) % GLITTER_COLORS.size]
            }
        }
    }

    /** Завести одну вспышку в её слоте. */
    private fun flash(
        start: Float,
        dur: Float,
        wide: Float,
        high: Float,
        alpha: Float,
    ) {
        // Arrays hold FLASHES entries and burst calls flash exactly twice, so another call would
        // index past them. Only high is scaled by density; wide is stored as given.
        val s = flashes++
        flashT0[s] = start
        flashDur[s] = dur
        flashWide[s] = wide
        flashHigh[s] = high * density
        flashAlpha[s] = alpha
    }

    /**
     * Записывает частицу в буфер и возвращает её индекс, чтобы вызывающий мог
     * дописать параметры.
     */
    private fun put(
        seed: Int,
        start: Float,
        lifeMs: Float,
        anchor: Int,
        ax: Float,
        ay: Float,
        vxDp: Float,
        vyDp: Float,
        drag: Float,
        gravityDp: Float,
        z: Float,
        shape: Int,
    ): Int {
        val c = cursor++
        // Отрицательная форма — случайная: бумага, точка или завиток.
        val id =
            if (shape >= 0) {
                shape
            } else {
                val r = rnd(seed, 21)
                when {
                    r < 0.74f -> PAPER
                    r < 0.92f -> DOT
                    else -> CURL
                }
            }

        t0[c] = start
        // Every particle ends by 4240 ms on the same clock as start. A start at or after that
        // leaves life 0, which is alive only at its exact start time.
        life[c] = lifeMs.coerceAtMost(4240f - start).coerceAtLeast(0f)
        this.anchor[c] = anchor
        // Для ANCHOR_SLOT смещение по иксу — доля ширины слота, для прочих якорей — в px.
        u[c] = if (anchor == ANCHOR_SLOT) ax else ax * density
        v[c] = ay * density
        vx[c] = vxDp * density
        vy[c] = vyDp * density
        k[c] = drag
        g[c] = gravityDp * density

        wa[c] = (5f + rnd(seed, 23) * 10f) * z * density
        wf[c] = 5f + rnd(seed, 24) * 4f
        wp[c] = rnd(seed, 25) * TAU
        r0[c] = rnd(seed, 26) * TAU
        rs[c] = (rnd(seed, 27) - 0.5f) * 16f
        fp[c] = rnd(seed, 28) * TAU
        fs[c] = 5f + rnd(seed, 29) * 9f

        // Размеры в dp, домножаются на плотность тут же.
        val wDp =
            when (id) {
                PAPER -> (7f + rnd(seed, 30) * 4.5f) * z
                CURL -> (4.0f + rnd(seed, 30) * 2.5f) * z
                DOT -> (3.6f + rnd(seed, 30) * 2.0f) * z
                else -> 2.0f + rnd(seed, 30) * 1.4f
            }
        w[c] = wDp * density
        h[c] = if (id == PAPER) (3.2f + rnd(seed, 31) * 2.0f) * z * density else 0f
        this.shape[c] = id
        color[c] = colorOf(rnd(seed, 22))
        // Anchor >= ANCHOR_GIFT covers the gift and every seat anchor. The shape test uses the
        // argument, so only explicitly requested sparks qualify.
        front[c] =
            shape >= SPARK ||
            anchor >= ANCHOR_GIFT ||
            z >= Z_FRONT
        // firstMs stays Float.MAX_VALUE until the first particle is written.
        if (start < firstMs) firstMs = start
        return c
    }

    /** Самый ранний старт по всему буферу. */
    var firstMs = Float.MAX_VALUE
        private set

    /** Искра: узкая белая частица с быстрой тряской. */
    private fun spark(
        seed: Int,
        start: Float,
        lifeMs: Float,
        ax: Float,
        vxDp: Float,
        vyDp: Float,
        drag: Float,
        gravityDp: Float,
    ) {
        val c = put(seed, start, lifeMs, ANCHOR_SLOT, ax, -2f, vxDp, vyDp, drag, gravityDp, 1f, SPARK)
        // Overrides the 2–3.4 dp width that put gives non-paper shapes. Height stays 0 because a
        // spark is not paper.
        w[c] = (10f + rnd(seed, 33) * 8f) * density
        color[c] = WHITE
        fs[c] = 14f + rnd(seed, 34) * 10f
    }
}
