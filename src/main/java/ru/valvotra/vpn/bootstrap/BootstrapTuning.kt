package ru.valvotra.vpn.bootstrap

/**
 * Tuning constants for the bootstrap ladder.
 */
object BootstrapTuning {
    // === Wall-clock budgets per phase ===
    /** Soft wall-clock cap on an entire ladder phase. */
    const val LEVEL_BUDGET_MS: Long = 3_000

    /** Wall-clock cap for the cold launch. */
    const val COLD_WALLCLOCK_MS: Long = 8_000

    /** Wall-clock cap for the SLEEPING launch. */
    const val SLEEPING_WALLCLOCK_MS: Long = 8_000

    // === Per-probe timeouts ===
    /** Per-channel hard timeout. Strictly less than [LEVEL_BUDGET_MS]. */
    const val PER_CHANNEL_TIMEOUT_MS: Long = 2_500

    /** Server probe timeout. */
    const val SERVER_PROBE_TIMEOUT_MS: Long = 4_000L

    // === Concurrency ===
    /** Enables multi-channel fan-out. */
    val ENABLE_MULTICHANNEL: Boolean = true

    // === Failure backoff ===
    /** Per-channel cooldown after a failed probe. */
    const val FAILURE_BACKOFF_MS: Long = 30_000

    /** ±ratio jitter applied to [FAILURE_BACKOFF_MS]. */
    const val BACKOFF_JITTER_FRACTION: Double = 0.2

    // === Manifest URL ===
    const val PRIMARY_HOST: String = BakedRoads.MAIN

    /** Path of the manifest blob. */
    val MANIFEST_PATH: String = "/m/manifest.json"

    // === IP seeds ===
    /** Hardcoded raw-IP seeds baked into the APK. */
    val IP_SEEDS: List<IpSeedPair> = IpSeedPair.parseList(BakedRoads.IP_SEEDS)

    // === SLEEPING origin-pool tail ===
    /** IP-seed tail used for the SLEEPING launch. */
    val SLEEPING_IP_SEEDS: List<IpSeedPair> = IpSeedPair.parseList(BakedRoads.SLEEPING_IP_SEEDS)

    /** SLEEPING domains baked into the APK. */
    val SLEEPING_DOMAINS: List<String> = BakedRoads.SLEEPING_DOMAINS
}
