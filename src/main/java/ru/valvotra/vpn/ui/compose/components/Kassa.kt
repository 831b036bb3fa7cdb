package ru.valvotra.vpn.ui.compose.components

import kotlin.math.min

/** Хронометраж анимации покупки (мс). */
object Kassa {
    const val APPEAR_MS = 240
    const val AUTO_CLOSE_MS = 6000f
    const val COUNTDOWN_STEP_MAX_MS = 100f
    const val END_MS = 4300f
    const val EXPIRY_WAIT_MS = 4000L
    const val FEED_DONE_MS = 1680f
    const val FEED_MS = 1300f
    const val FEED_START_MS = 380f
    const val IMPACT_MS = 2000f
    const val MAX_NEW_SEATS = 9
    const val SEATS_IMPACT_MS = 2140f
    const val SEATS_SPREAD_MS = 570f
    const val SEAT_FLIGHT_MS = 460f
    const val SEAT_STEP_MS = 190f

    private val FEED_PATH: FloatArray = feedTable(400, 0.18f, 0.26f)

    /**
     * Моменты приземления новых мест: последнее — в [SEATS_IMPACT_MS], предыдущие —
     * раньше с шагом не больше [SEAT_STEP_MS], все укладываются в [SEATS_SPREAD_MS].
     */
    fun seatLandMs(newSeats: Int): FloatArray {
        val count = newSeats.coerceIn(0, MAX_NEW_SEATS)
        if (count == 0) return FloatArray(0)
        // Example: 9 seats give a step of 570 / 8 = 71.25 ms, so landings run from 1570 to 2140
        // ms; 4 seats keep 190. A single seat skips the division by zero.
        val step = if (count == 1) SEAT_STEP_MS else min(SEAT_STEP_MS, SEATS_SPREAD_MS / (count - 1))
        return FloatArray(count) { i -> SEATS_IMPACT_MS - (count - 1 - i) * step }
    }

    /**
     * Clamps one frame's delta to 0..100 ms, so a long stall cannot jump the countdown ahead.
     */
    fun countdownStep(frameMs: Long): Float =
        frameMs.toFloat().coerceIn(0f, COUNTDOWN_STEP_MAX_MS)

    /** Доля пройденного пути в момент p ∈ [0, 1]: линейная интерполяция по [FEED_PATH]. */
    fun feed(p: Float): Float {
        if (p <= 0f) return 0f
        if (p >= 1f) return 1f
        val table = FEED_PATH
        // The early returns keep p below 1, so i is at most 399 and table[i + 1] stays in range.
        val x = p * (table.size - 1)
        val i = x.toInt()
        val from = table[i]
        return from + (table[i + 1] - from) * (x - i)
    }

    /**
     * Таблица пройденного пути (0..1) для профиля скорости с плавным разгоном
     * на доле [accel] и плавным торможением на доле [decel].
     */
    private fun feedTable(n: Int, accel: Float, decel: Float): FloatArray {
        val speed = FloatArray(n + 1) { i ->
            val t = i.toFloat() / n
            // Speed rises from 0 over the first accel share, holds at 1, and falls back to 0 over
            // the last decel share.
            smoothStep(t / accel) * (1f - smoothStep((t - (1f - decel)) / decel))
        }
        val path = FloatArray(n + 1)
        var total = 0f
        for (i in 1..n) {
            // Trapezoid rule; path[0] stays 0 and dividing by total makes the last entry 1.
            total += (speed[i - 1] + speed[i]) / 2f
            path[i] = total
        }
        for (i in 0..n) {
            path[i] /= total
        }
        return path
    }

    private fun smoothStep(x: Float): Float {
        val c = x.coerceIn(0f, 1f)
        return c * c * (3f - c * 2f)
    }

    fun impactMs(newSeats: Int): Float =
        if (newSeats > 0) SEATS_IMPACT_MS else IMPACT_MS
}
