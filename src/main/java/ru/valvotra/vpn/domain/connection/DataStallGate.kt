package ru.valvotra.vpn.domain.connection

/**
 * Чистое ядро детектора dataplane-stall: хендшейк жив, но трафика нет →
 * после [STALL_TICKS] подряд отказывающих тиков эскалация к рекавери.
 * Если рекавери не вернул трафик — expo backoff (60с×2^round, cap 5 мин).
 *
 * Конечный автомат эскалации: soft → hard → rotate+redial → backoff.
 * Объект только принимает решения, действие выполняется снаружи.
 */
object DataStallGate {

    /** Стадия лестницы эскалации. */
    enum class RecoveryStage { IDLE, SOFT_TRIED, HARD_TRIED, ROTATED }

    /** Действие эскалации, отдаваемое наружу. */
    enum class RecoveryAction { SOFT_REDIAL, HARD_REESTABLISH, ROTATE_REDIAL, BACKOFF }

    /** Приращение счётчиков между двумя замерами; [counterReset] — счётчики сброшены. */
    data class StatsDelta(
        val txBytes: Long,
        val rxBytes: Long,
        val counterReset: Boolean,
    )

    /**
     * Six ticks of this period make the stall window of about 30 s.
     */
    const val TICK_MS = 5_000L

    const val GRACE_TICKS = 2

    /** Подряд отказывающих тиков для подтверждения stall (≈30 с при [TICK_MS]). */
    const val STALL_TICKS = 6

    /** Исходный backoff и его потолок (60 с → 5 мин). */
    const val BACKOFF_BASE_MS = 60_000L
    /**
     * backoffMs shifts by at most 3, so round 3 gives 480 s and is cut to this cap; later rounds
     * also wait 300 s.
     */
    const val BACKOFF_CAP_MS = 5 * 60_000L

    /**
     * Дельта между двумя замерами статистики (tx — индекс 1, rx — индекс 3).
     * Отрицательная дельта означает сброс счётчиков.
     */
    fun sampleDeltas(prev: LongArray?, cur: LongArray?): StatsDelta? {
        // Indices 1 and 3 are read, so a missing or short sample yields null. Null ends the streak
        // and never counts as recovery.
        if (prev == null || cur == null || prev.size < 4 || cur.size < 4) return null
        val tx = cur[1] - prev[1]
        val rx = cur[3] - prev[3]
        return if (tx >= 0L && rx >= 0L) StatsDelta(tx, rx, false) else StatsDelta(0L, 0L, true)
    }

    /** Тик без rx при идущем tx продлевает серию, любой другой её обнуляет. */
    fun nextStreak(streak: Int, delta: StatsDelta?): Int =
        if (delta != null && !delta.counterReset && delta.rxBytes == 0L && delta.txBytes > 0L) streak + 1 else 0

    /**
     * The streak keeps counting past the threshold, so this stays true until a tick breaks the
     * series.
     */
    fun stallConfirmed(streak: Int, ticksNeeded: Int = STALL_TICKS): Boolean = streak >= ticksNeeded

    /** Backoff после неудачного рекавери: 60 с → 120 с → 240 с, cap 300 с. */
    fun backoffMs(round: Int): Long =
        minOf(BACKOFF_BASE_MS shl round.coerceIn(0, 3), BACKOFF_CAP_MS)

    /** Таблица эскалации: следующее действие для текущей стадии. */
    fun escalate(stage: RecoveryStage, autoMode: Boolean, altServersAvailable: Boolean): RecoveryAction = when (stage) {
        RecoveryStage.IDLE       -> RecoveryAction.SOFT_REDIAL
        RecoveryStage.SOFT_TRIED -> RecoveryAction.HARD_REESTABLISH
        // Rotation needs both auto mode and an alternative server; otherwise the ladder goes
        // straight to backoff.
        RecoveryStage.HARD_TRIED ->
            if (autoMode && altServersAvailable) RecoveryAction.ROTATE_REDIAL else RecoveryAction.BACKOFF
        // Ротация исчерпана → backoff.
        RecoveryStage.ROTATED -> RecoveryAction.BACKOFF
    }

    /** Стадия после выполненного действия; backoff возвращает лестницу в начало. */
    fun stageAfter(action: RecoveryAction): RecoveryStage = when (action) {
        RecoveryAction.SOFT_REDIAL      -> RecoveryStage.SOFT_TRIED
        RecoveryAction.HARD_REESTABLISH -> RecoveryStage.HARD_TRIED
        RecoveryAction.ROTATE_REDIAL    -> RecoveryStage.ROTATED
        // After backoff, the next escalate call starts over with a soft redial.
        RecoveryAction.BACKOFF          -> RecoveryStage.IDLE
    }

    /** Трафик вернулся: пришли входящие байты без сброса счётчиков. */
    fun recovered(delta: StatsDelta?): Boolean =
        delta != null && !delta.counterReset && delta.rxBytes > 0L
}
