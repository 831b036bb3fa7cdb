package ru.valvotra.vpn.net.road

import java.security.MessageDigest

import ru.valvotra.vpn.bootstrap.TacticsEntry

/**
 * Тонкая политика тактики гонки: отключения, бакет устройства, кадэнс, и race-параметры.
 */
internal object TacticsPolicy {
    // допустимые диапазоны значений из tactics; всё вне них зажимается
    private val STAGGER_RANGE_MS = 0L..5_000L
    private val MIRROR_DELAY_RANGE_MS = 0L..5_000L
    /**
     * The 500 ms floor applies even when tactics asks for less.
     */
    private val PROBE_TIMEOUT_RANGE_MS = 500L..30_000L

    const val SLOW_PROBE_TIMEOUT_MS = 15_000L
    private val MAX_PARALLEL_RANGE = 1..8
    /**
     * In hours; the default 72 gives 259_200_000 ms and the cap 720 gives 2_592_000_000 ms.
     */
    private val MEMORY_TTL_RANGE_H = 1..720
    /**
     * In minutes; the default 10 gives 600_000 ms and the cap 1440 gives 86_400_000 ms.
     */
    private val UPGRADE_PROBE_RANGE_MIN = 1..1440
    private const val HOUR_MS = 3_600_000L
    private const val MINUTE_MS = 60_000L
    private const val BUCKETS = 100

    // значения по умолчанию, если поле в tactics не задано
    private const val DEFAULT_STAGGER_MS = 0L
    /**
     * No cap unless tactics sets maxParallel; a value that is set is clamped to 1..8, but this
     * default is not.
     */
    private const val DEFAULT_MAX_PARALLEL = Int.MAX_VALUE
    private const val DEFAULT_MEMORY_TTL_H = 72
    private const val DEFAULT_MIRROR_DELAY_MS = 500L
    private const val DEFAULT_PROBE_TIMEOUT_MS = 15_000L

    // минуты
    private const val DEFAULT_UPGRADE_PROBE_MIN = 10

    /** Tactics when the manifest brings none: every field at its default. */
    val DEFAULT: TacticsEntry = TacticsEntry()

    // бакет устройства 0..99 из SHA-256 его id — для постепенного rollout'а
    fun deviceBucket(deviceId: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        // The first four digest bytes form an unsigned 32-bit value (0..4_294_967_295), kept in
        // Long so it stays non-negative; for example, v = 1_234_567 gives bucket 67.
        val v = ((digest[0].toLong() and 0xff) shl 24) or
                ((digest[1].toLong() and 0xff) shl 16) or
                ((digest[2].toLong() and 0xff) shl 8) or
                (digest[3].toLong() and 0xff)
        return ((v % BUCKETS) + BUCKETS).toInt() % BUCKETS
    }

    /** Kill-switch'и, активные сейчас: none, если тактика отсутствует / ни одна дорога не жива / бакет вне
     *  rollout. Неизвестные wire-токены игнорируются. */
    fun activeDisables(
        tactics: TacticsEntry?,
        anyRoadAlive: Boolean,
        deviceBucket: Int,
    ): Set<RoadSwitch> {
        if (tactics == null || !anyRoadAlive) return emptySet()
        // Rollout percent: only buckets below it are affected; 0 affects no device, 100 affects
        // every bucket 0..99.
        if (deviceBucket >= tactics.disableRolloutPct) return emptySet()
        // Matching ignores case and surrounding spaces; repeated tokens collapse into one switch.
        return tactics.disable
                .map { it.trim().lowercase() }
                .mapNotNull { w -> RoadSwitch.entries.firstOrNull { it.wire == w } }
                .toSet()
    }

    /** Интервал upgrade-пробы из tactics (минуты => мс), зажатый в допустимый диапазон; по умолчанию —
     *  [DEFAULT_UPGRADE_PROBE_MIN]. */
    fun upgradeIntervalMs(tactics: TacticsEntry?): Long =
        (tactics?.upgradeProbeMin ?: DEFAULT_UPGRADE_PROBE_MIN)
            .coerceIn(UPGRADE_PROBE_RANGE_MIN) * MINUTE_MS

    /** Race-параметры из tactics; неустановленные поля — дефолты, вне-диап значения зажаты
     *      в пределы. */
    fun raceParams(tactics: TacticsEntry?): RaceParams =
            RaceParams(
                    staggerMs =
                            (tactics?.staggerMs ?: DEFAULT_STAGGER_MS).coerceIn(STAGGER_RANGE_MS),
                    probeTimeoutMs =
                            (tactics?.probeTimeoutMs ?: DEFAULT_PROBE_TIMEOUT_MS)
                                    .coerceIn(PROBE_TIMEOUT_RANGE_MS),
                    maxParallel = tactics?.maxParallel?.coerceIn(MAX_PARALLEL_RANGE) ?: DEFAULT_MAX_PARALLEL,
                    memoryTtlMs =
                            // в Long до умножения: 720 ч в мс не помещаются в Int
                            ((tactics?.memoryTtlH ?: DEFAULT_MEMORY_TTL_H).coerceIn(MEMORY_TTL_RANGE_H))
                                    .toLong() * HOUR_MS,
                    mirrorDelayMs =
                            (tactics?.dDelayMs ?: DEFAULT_MIRROR_DELAY_MS)
                                    .coerceIn(MIRROR_DELAY_RANGE_MS),
            )
}
