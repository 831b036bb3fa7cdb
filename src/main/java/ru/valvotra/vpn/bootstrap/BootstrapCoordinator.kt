package ru.valvotra.vpn.bootstrap

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import ru.valvotra.vpn.R
import ru.valvotra.vpn.bootstrap.channel.BakedInChannel
import ru.valvotra.vpn.bootstrap.channel.DomainChannel
import ru.valvotra.vpn.bootstrap.channel.IpSeedChannel
import ru.valvotra.vpn.bootstrap.channel.ManifestChannel

/**
 * Orchestrates the bootstrap channels into one coherent bootstrap. It is the
 * Bootstrap module's single public entry point for the app layer; everything
 * else in the module is internal machinery behind it.
 *
 *  * [resolveManifest] — on-open: channel-raced resolution under a time budget,
 *    cache fallback, exposure of the result.
 *
 * Result flow: the latest [BootstrapResult] is published on [state]; the
 * manifest is exposed via [currentServers]/[currentNote] — there is NO note id here.
 */
@Singleton
open class BootstrapCoordinator @VisibleForTesting internal constructor(
    private val context: Context,
    private val bootstrapClient: OkHttpClient,
    private val pinnedKeys: Map<String, ByteArray>,
    private val cacheStore: () -> ManifestStore,
) {

    /**
     * Production wiring uses the configured manifest keys and an MMKV-backed store. The internal
     * constructor lets tests substitute both.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        @Named("bootstrap") bootstrapClient: OkHttpClient,
    ) : this(
        context = context,
        bootstrapClient = bootstrapClient,
        pinnedKeys = BootstrapConfig.MANIFEST_PUBKEYS,
        cacheStore = { MmkvManifestStore() },
    )

    /**
     * Created on first use and shared by the race filter, the cache and the seed read, so all
     * accept against the same pinned keys.
     */
    private val verifier by lazy { ManifestVerifier(pinnedKeys) }
    /**
     * cacheStore is invoked once, when the cache is first touched.
     */
    private val cache by lazy {
        ManifestCache(verifier = verifier, store = cacheStore())
    }

    // Channel reliability, shared across resolve() calls.
    private val channelHealth = HealthScore()

    private val _state = MutableStateFlow<BootstrapResult?>(null)
    val state: StateFlow<BootstrapResult?> = _state.asStateFlow()

    /** On-open flow. Safe to call repeatedly; coalescing is the caller's job. */
    open suspend fun resolveManifest(force: Boolean = false): BootstrapResult {
        val cached = cache.read()
        // With force=true the early cache emit is skipped, so collectors see only the post-race
        // result.
        if (!force && cached != null && cached.freshness != Freshness.HARD_EXPIRED) {
            // A cache that isn't hard-expired is shown at once while the race runs.
            emit(BootstrapResult.Available(cached.manifest, cached.freshness, BootstrapResult.Source.CACHE))
        }
        val repo = buildRepository()
        // If the race exceeds 8 s, the outcome falls back to the cache with networkReached=false.
        // classify then serves the cache, and a sleeping-roads wake is triggered.
        val outcome = withTimeoutOrNull(BootstrapTuning.COLD_WALLCLOCK_MS) {
            repo.resolve()
        } ?: ManifestRepository.ResolveOutcome(cached, networkReached = false, servedFromBaked = false)

        // The cache is passed even when it is HARD_EXPIRED. It was not shown early, but it can
        // still be the final result when the race returns no manifest.
        val result = classify(outcome, cached)
        emit(result)

        // Sleeping roads: only when the race didn't reach the network.
        if (shouldWakeSleeping(outcome)) wakeSleepingRoads()

        return result
    }

    /** Sleeping-roads "wake": one background pass outside the on-open budget,
     *  using only the sleeping pool. Runs on a supervisor scope; concurrent
     *  callers are coalesced; failures are logged; the manifest is re-emitted
     *  through the same classify path as on-open. */
    private fun wakeSleepingRoads() {
        // Only one sleeping pass runs at a time. A call that finds a pass in flight returns
        // without launching and without queuing.
        if (!sleepingRunning.compareAndSet(false, true)) return
        sleepingScope.launch {
            try {
                // Example: lastSeenVersion 7 and seed version 5 give floor 7. Candidates at v7 or
                // above pass; v6 is refused.
                val floor = floor()
                val repo = ManifestRepository(
                    channels = sleepingChannels(bootstrapClient, raceFilter(verifier, floor)),
                    verifier = verifier,
                    cache = cache,
                    health = channelHealth,
                )
                // Null when the budget runs out, the network was not reached, or no manifest came
                // back. In that case nothing is emitted and the on-open result stands.
                runSleepingPass(repo)?.let { outcome ->
                    Log.i(TAG, "sleeping road answered: v${outcome.manifest?.manifest?.version}")
                    // outcome.manifest is non-null here, so the re-read cache is only classify's
                    // fallback argument.
                    emit(classify(outcome, cache.read()))
                }
            } catch (error: Exception) {
                Log.w(TAG, "sleeping roads pass failed", error)
            } finally {
                // Reset in finally so a failed or cancelled pass cannot block every later wake.
                sleepingRunning.set(false)
            }
        }
    }

    /** Resolves the manifest afresh, skipping the early cache emit, and returns its servers. */
    suspend fun fetchLiveServersDirect(): List<ServerEntry> {
        resolveManifest(force = true)
        return currentServers()
    }

    /** The note servers from the last emitted result; empty when none is held. */
    open fun currentServers(): List<ServerEntry> =
        (state.value as? BootstrapResult.Available)?.manifest?.servers
            ?: emptyList()

    /** The public note: from the last emitted result, else the on-disk cache.
     *  No note id is ever derived or fetched here. */
    open fun currentNote(): Manifest? =
        (state.value as? BootstrapResult.Available)?.manifest
            ?: noteOnDisk

    /**
     * The control planes from the same signed note as [currentServers], in
     * descending weight order. Empty when no manifest is held.
     */
    fun currentControlPlanes(): List<ControlPlane> =
        (state.value as? BootstrapResult.Available)?.manifest?.controlPlanes
            ?.sortedByDescending { it.weight }
            ?: emptyList()

    private fun classify(
        outcome: ManifestRepository.ResolveOutcome,
        cached: VerifyResult.Valid?,
    ): BootstrapResult {
        val best = outcome.manifest ?: cached
        if (best != null) {
            val source = BootstrapResult.Source.of(
                freshlyResolved = outcome.networkReached,
                bakedIn = outcome.servedFromBaked,
            )
            return BootstrapResult.Available(best.manifest, best.freshness, source)
        }
        // No network, no cache: embedded seed straight from bytes.
        val seed = readSeedDirectly()
        // Reached only with no outcome manifest and no cache at all.
        return if (seed != null) {
            BootstrapResult.Available(seed.manifest, seed.freshness, BootstrapResult.Source.BAKED_IN)
        } else {
            // Nothing usable at all: the terminal state.
            BootstrapResult.Recovery
        }
    }

    /** Highest version seen in the cache or the embedded seed: the race
     *  filter's rollback floor. */
    private fun floor(): Long = maxOf(
        cache.lastSeenVersion(),
        bakedNote?.version ?: -1L,
    )

    /**
     * Read once on first access. Later cache writes are not reflected here, so currentNote only
     * falls back to this when state holds no Available.
     */
    private val noteOnDisk: Manifest? by lazy {
        try {
            cache.read()?.manifest
        } catch (error: Exception) {
            // A corrupt cache must degrade to "no note", not propagate.
            Log.w(TAG, "cached note unreadable", error)
            null
        }
    }

    /** The manifest embedded in the APK, verified once. */
    val bakedNote: Manifest? by lazy { readSeedDirectly()?.manifest }

    /**
     * Any failure, whether the resource is missing, unreadable or fails verification, becomes
     * null. Each call re-reads and re-verifies the raw resource.
     */
    private fun readSeedDirectly(): VerifyResult.Valid? =
        runCatching {
            val bytes = context.resources
                .openRawResource(R.raw.baked_manifest_envelope)
                .use { it.readBytes() }
            // The seed is accepted at its own version.
            verifier.verify(bytes, lastSeenVersion = -1L) as? VerifyResult.Valid
        }.getOrNull()

    private fun buildRepository(): ManifestRepository {
        // The in-memory result wins over disk, so on a normal open the domain pool comes from the
        // cache just emitted above.
        val cached = currentManifest()
        val floor = floor()
        val accept = raceFilter(verifier, floor)
        return ManifestRepository(
            channels = listOf(
                DomainChannel(bootstrapClient, cached?.domainPool ?: emptyList(), accept),
                IpSeedChannel(bootstrapClient, ipSeedPairs(cached), accept),
                BakedInChannel(context),
            ),
            verifier = verifier,
            cache = cache,
            health = channelHealth,
        )
    }

    /** Last good manifest: in-memory result, else on-disk cache. */
    private fun currentManifest(): Manifest? =
        (state.value as? BootstrapResult.Available)?.manifest
            ?: cache.read()?.manifest

    private fun emit(value: BootstrapResult) {
        // StateFlow drops a value equal to the current one, so re-emitting an identical result
        // does not notify collectors.
        _state.value = value
        if (value is BootstrapResult.Available) {
            Log.i(TAG, "bootstrap -> ${value.source} v${value.manifest.version} " +
                "fresh=${value.freshness} banner=${value.banner}")
        } else {
            Log.w(TAG, "bootstrap -> RECOVERY (no cache, no network, no seed)")
        }
    }

    /**
     * This scope is independent of the caller's, so cancelling resolveManifest does not cancel a
     * wake already launched.
     */
    private val sleepingScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )
    private val sleepingRunning = AtomicBoolean(false)

    companion object {
        private const val TAG = "BootstrapCoordinator"

        /**
         * The race's rollback floor as an acceptance predicate: a candidate
         * below the highest seen version is treated as a failure, so a stale
         * source can't feed a downgrade. Same-version is accepted; only going
         * backward is refused. Pure function of (bytes, floor).
         */
        internal fun raceFilter(
            verifier: ManifestVerifier,
            floor: Long,
        ): (ByteArray) -> Boolean = { bytes ->
            val valid = verifier.verify(bytes, lastSeenVersion = -1L) as? VerifyResult.Valid
            valid != null && valid.manifest.version >= floor
        }

        /**
         * A sleeping-road wake fires only when the on-open pass didn't reach
         * the network. Pure and testable.
         */
        internal fun shouldWakeSleeping(outcome: ManifestRepository.ResolveOutcome): Boolean =
            !outcome.networkReached

        /**
         * The sleeping-roads candidate set: the sleeping domain pool and the
         * sleeping IP seeds, with the shared manifest-floor predicate as the
         * accept rule.
         */
        internal fun sleepingChannels(
            client: OkHttpClient,
            accept: (ByteArray) -> Boolean,
            domains: List<String> = BootstrapTuning.SLEEPING_DOMAINS,
            seeds: List<IpSeedPair> = BootstrapTuning.SLEEPING_IP_SEEDS,
        ): List<ManifestChannel> =
            listOf(
                DomainChannel(client, domains, accept, 0, "domain-sleeping", false),
                IpSeedChannel(client, seeds, accept, 0, "ip-seed-sleeping"),
            )

        /**
         * One sleeping-roads pass: the race under its own budget; returns the
         * outcome only when the network was reached and a manifest came back,
         * else null.
         */
        internal suspend fun runSleepingPass(
            repo: ManifestRepository,
            budgetMs: Long = BootstrapTuning.SLEEPING_WALLCLOCK_MS,
        ): ManifestRepository.ResolveOutcome? =
            withTimeoutOrNull(budgetMs) { repo.resolve() }
                ?.takeIf { it.networkReached && it.manifest != null }

        /**
         * IP-seed list = the manifest's control-plane `ip_pin` addresses in
         * descending weight, followed by the embedded seed list, without
         * duplicates. Passing [baked] lets a test control the embedded part.
         */
        internal fun ipSeedPairs(
            manifest: Manifest?,
            baked: List<IpSeedPair> = BootstrapTuning.IP_SEEDS,
        ): List<IpSeedPair> {
            // Pins that IpSeedPair.ofLiteral rejects are dropped rather than failing the list.
            val escorts = (manifest?.controlPlanes ?: emptyList())
                .sortedByDescending { it.weight }
                .mapNotNull { escort ->
                    IpSeedPair.ofLiteral(escort.ipPin, escort.host)
                }
            // Pinned entries come first, so a baked entry equal to a pinned one keeps the pinned
            // position. Example: pins B(weight 5), A(weight 2) and baked A, C give B, A, C.
            return (escorts + baked).distinct()
        }
    }

}
