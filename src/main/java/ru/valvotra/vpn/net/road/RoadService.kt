package ru.valvotra.vpn.net.road

import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.valvotra.vpn.bootstrap.TacticsEntry

/**
 * Picks the road for outgoing calls. Roads are probed in layers; the first one
 * that answers as ours becomes current and is remembered per network key. A
 * current road whose dial hangs is doubted and left if it does not answer; a
 * current road is periodically climbed from to a stronger one. A round that
 * finds nothing holds off new rounds for [NO_ROAD_HOLD_MS] while the book and
 * the network stay the same.
 */
class RoadService(
    private val scope: CoroutineScope,
    private val book: () -> RoadBook,
    internal val prober: RoadProber,
    private val memory: RoadMemory,
    private val network: () -> NetworkKey,
    private val tactics: () -> TacticsEntry = { TacticsPolicy.DEFAULT },
    /** Rollout bucket of this device. */
    private val deviceBucket: Int = 0,
    /** Whether the tunnel is up — the only thing that makes kind T worth probing. */
    private val tunnelUp: () -> Boolean = { false },
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    internal val onError: (String, Throwable) -> Unit = { _, _ -> },
) : RoadGate {

    private val lock = Any()
    private val _current = MutableStateFlow<Road?>(null)
    val current: StateFlow<Road?> = _current.asStateFlow()

    private var generation: Long = 0
    private val suspicious = LinkedHashSet<String>()
    private val upgradeFailure = CoroutineExceptionHandler { _, e -> onError("road upgrade failed", e) }
    private var race: Deferred<Road?>? = null
    private var racing: Job? = null
    // Identity of the latest started round; commits and finishes of older rounds are ignored.
    private var raceToken: Any? = null
    private var roadNetwork: NetworkKey? = null
    // A network event for this key landed mid-round: a "no road" from that
    // round is not held, a new round starts instead.
    private var dirty: Boolean = false
    private var noRoad: NoRoad? = null
    private var upgrade: Job? = null
    private var currentSince: Long = 0
    // The road just left; attempts still on it are cut once another road commits.
    private var leaving: Road? = null
    private var doubting: Job? = null
    private var doubtsFrom: Long = 0
    // Server capabilities learned from probe replies; key = Road.id.
    // Read via [serverFeatures].
    private val features = ConcurrentHashMap<String, Set<String>>()
    private val attempts = HashSet<Attempt>()
    private val doubtFailure = CoroutineExceptionHandler { _, e -> onError("road doubt failed", e) }

    /** The network may have changed; on the same network a held "no road" is retried. */
    fun onNetworkChanged() = networkEvent(clearHold = true)

    /** The link changed; only a change of network key restarts the race. */
    fun onLinkChanged() = networkEvent(clearHold = false)

    private fun networkEvent(clearHold: Boolean) {
        val key = network()
        synchronized(lock) {
            if (roadNetwork == null || key != roadNetwork) {
                // A new network: let go of the old key, probe the new one.
                generation++
                roadNetwork = key
                suspicious.clear()
                _current.value = null
                leaving = null
                // Waiters on the old round get a CancellationException, which awaitRoad turns into
                // null and another look.
                race?.cancel()
                race = startRaceLocked(key)
                return
            }
            // Same network: mark a running round as stale, or retry after a "no road".
            if (clearHold) {
                when {
                    // finish reads dirty and starts a new round instead of holding a "no road".
                    race?.isActive == true -> dirty = true
                    // With no round running, a "no road" is retried at once on the same key.
                    noRoad != null -> race = startRaceLocked(key)
                }
            }
        }
    }

    suspend fun awaitRoad(): Road? {
        while (true) {
            val already = liveCurrent()
            if (already != null) {
                maybeUpgrade(already)
                return already
            }
            val roads = book().roads
            val key = network()
            val (round, deferred) = synchronized(lock) {
                // Returns from awaitRoad: while the hold stands, a round would repeat the same
                // probes.
                if (holdsNoRoadLocked(roads)) return null
                generation to sharedRaceLocked(key)
            }
            val result = try {
                deferred.await()
            } catch (e: CancellationException) {
                // The shared round was cancelled; rethrow only if this caller is cancelled.
                coroutineContext.ensureActive()
                // This null is judged by the settled check below like any other null result.
                null
            }
            val settled = synchronized(lock) {
                // A null from a round that a newer, still active round replaced is not final: the
                // loop joins the newer round. A change of generation also loops.
                round == generation && (result != null || race?.isActive != true)
            }
            if (settled) return result
        }
    }

    // Blocking entry: call off the main thread.
    override fun roadForCall(): Road? = try {
        // The fast path skips runBlocking when a live road is already current.
        liveCurrent()?.also(::maybeUpgrade) ?: runBlocking { awaitRoad() }
    } catch (_: CancellationException) {
        null
    } catch (e: InterruptedException) {
        // Restores the interrupt flag for the caller.
        Thread.currentThread().interrupt()
        null
    } catch (e: Exception) {
        onError("road lookup failed", e)
        null
    }

    override fun currentRoad(): Road? = liveCurrent()

    override fun roadChanges(): StateFlow<Road?> = current

    override fun worthCalling(): Boolean = try {
        // False while a round is running or a "no road" is held.
        liveCurrent() != null || book().roads.let { roads ->
            synchronized(lock) {
                race?.isActive != true && !holdsNoRoadLocked(roads)
            }
        }
    } catch (e: Exception) {
        // A lookup failure must not masquerade as a health signal — keep calling.
        onError("road health unreadable", e)
        true
    }

    override fun everyRoadDead(): Boolean = try {
        liveCurrent() == null && synchronized(lock) {
            // Unlike worthCalling, an expired hold still counts here: noRoad stays set until a
            // commit clears it.
            noRoad != null && race?.isActive != true && _current.value == null
        }
    } catch (e: Exception) {
        onError("road health unreadable", e)
        false
    }

    override fun isSwitchedOff(part: RoadSwitch): Boolean = try {
        // The second argument is false only when every road is dead.
        TacticsPolicy.activeDisables(tactics(), !everyRoadDead(), deviceBucket).contains(part)
    } catch (e: Exception) {
        onError("road tactics unreadable", e)
        false
    }

    override fun reportSuccess(road: Road) {
        synchronized(lock) { suspicious -= road.id }
    }

    override fun reportFailure(road: Road, cause: IOException, callCanceled: Boolean) {
        // A canceled call says nothing about the road.
        if (!callCanceled && !isCancellation(cause)) leave(road)
    }

    override fun dialing(road: Road, cut: () -> Unit): Closeable = try {
        val attempt = Attempt(road, cut)
        // Closing the returned handle within DOUBT_AFTER_MS cancels the watch, so only a dial
        // still open by then gets the road doubted.
        val watch = scope.launch(doubtFailure) {
            delay(DOUBT_AFTER_MS)
            doubt(road)
        }
        // Registered so moveOffLocked can cut it when another road takes over from its road.
        synchronized(lock) { attempts += attempt }
        Closeable {
            watch.cancel()
            synchronized(lock) { attempts -= attempt }
        }
    } catch (e: Exception) {
        // An unwatched dial is still a dial.
        onError("road attempt unwatched", e)
        Closeable {}
    }

    override fun isOurHost(urlHost: String): Boolean = book().isOurHost(urlHost)

    override fun serverFeatures(road: Road): Set<String> = features[road.id] ?: emptySet()

    /** Pins of the book road that needs pins and has this host and port
     *  (port [HTTPS_PORT] when the road sets none). */
    override fun ipRoadPins(host: String, port: Int): Set<String>? {
        val want = RoadBook.normalizeHost(host)
        return book().roads.firstOrNull {
            RoadIdentity.needsPin(it) && it.host == want && (it.port ?: HTTPS_PORT) == port
        }?.pins
    }

    /** Leaves [road] if it is still current (with [round], only within that
     *  generation). False — another road already took its place. */
    private fun leave(road: Road, round: Long? = null): Boolean {
        val key = network()
        return synchronized(lock) {
            if (_current.value?.id != road.id) return false
            if (round != null && round != generation) return false
            suspicious += road.id
            _current.value = null
            leaving = road
            // A doubted road is not doubted again until the hold has passed.
            if (round != null) doubtsFrom = clock() + NO_ROAD_HOLD_MS
            // Look for a new road unless a round is already running.
            if (race?.isActive != true) race = startRaceLocked(key)
            true
        }
    }

    /** The cuts of the attempts still on the road being left, once [winner] takes over. */
    private fun moveOffLocked(winner: Road): List<() -> Unit> {
        val left = leaving ?: return emptyList()
        leaving = null
        // The road left won again: its attempts go on.
        if (left.id == winner.id) return emptyList()
        return attempts.filter { it.road.id == left.id }.map { it.cut }
    }

    private fun cutAll(cuts: List<() -> Unit>) = cuts.forEach { cut ->
        try { cut() } catch (e: Exception) { onError("road cut failed", e) }
    }

    /** A dial is hanging on the current road: ping it. If it does not answer as
     *  ours in time, leave it; a late answer that is ours spares it from the cut. */
    private fun doubt(road: Road) {
        synchronized(lock) {
            // Skips when the road is no longer current, a doubt is already running, or the hold
            // set by an earlier doubt has not passed.
            if (_current.value?.id != road.id || doubting?.isActive == true || clock() < doubtsFrom) return
            val round = generation
            doubting = scope.launch(doubtFailure) {
                // Async, so the probe keeps running past the timeout below and a late answer can
                // still spare the road.
                val verdict = async { probeOrDead(road, null) }
                val answer = withTimeoutOrNull(DOUBT_PROBE_MS) { verdict.await() }
                if (answer is ProbeResult.Us) return@launch
                // Features learned earlier are dropped after a probe that did not answer as ours
                // in time.
                features.remove(road.id)
                // False when another road is current or the generation moved on; the late answer
                // is then of no use.
                if (!leave(road, round)) {
                    verdict.cancel()
                    return@launch
                }
                if (verdict.await() is ProbeResult.Us) spare(road, round)
            }
        }
    }

    /** A late answer from the left road was ours: its attempts are not cut. */
    private fun spare(road: Road, round: Long) {
        // Only while no commit has taken the cuts yet; moveOffLocked clears leaving when it does.
        synchronized(lock) { if (round == generation && leaving?.id == road.id) leaving = null }
    }

    /** The current road, but only while the book still has it. */
    private fun liveCurrent(): Road? {
        val road = _current.value ?: return null
        if (book().roads.any { it.id == road.id }) return road
        synchronized(lock) {
            // Checked again under the lock: another road may have been committed since the read
            // above.
            if (_current.value?.id == road.id) _current.value = null
        }
        return null
    }

    /** A "no road" holds while the generation and the book are unchanged and
     *  the hold has not expired. */
    private fun holdsNoRoadLocked(roads: List<Road>): Boolean {
        val held = noRoad ?: return false
        // The book is compared by list equality with the snapshot taken when the round ended; any
        // change lifts the hold.
        return held.generation == generation && held.roads == roads && clock() - held.at < NO_ROAD_HOLD_MS
    }

    // Joins the running round, or starts one.
    private fun sharedRaceLocked(key: NetworkKey): Deferred<Road?> {
        race?.takeIf { it.isActive }?.let { return it }
        return startRaceLocked(key).also { race = it }
    }

    private fun startRaceLocked(key: NetworkKey): Deferred<Road?> {
        // Waiters of the cancelled round are released by its invokeOnCompletion.
        racing?.cancel()
        // A running climb is stopped whenever a new round starts.
        upgrade?.cancel()
        // [RaceRun.first] completes with the round's first committed road,
        // or null when the round ends without one.
        val token = Any()
        val round = RaceRun(generation, token, key, CompletableDeferred())
        raceToken = token
        roadNetwork = key
        dirty = false
        racing = scope.launch {
            try {
                runRace(round)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Report it; waiters are released when the job completes.
                onError("road race failed", e)
            }
        }.also { job -> job.invokeOnCompletion { round.first.complete(null) } }
        return round.first
    }

    private fun recall(key: NetworkKey, params: RaceParams): String? = try {
        memory.recall(key.value, params.memoryTtlMs)
    } catch (e: Exception) {
        onError("road memory unreadable", e)
        null
    }

    // Layers: enabled roads, then switched-off ones, then service entries (G)
    // last. Kind T only with the tunnel up.
    private suspend fun runRace(run: RaceRun) {
        val live = tactics()
        val params = TacticsPolicy.raceParams(live)
        val suspect = synchronized(lock) { suspicious.toSet() }
        val remembered = recall(run.net, params)
        val disabled = TacticsPolicy.activeDisables(live, true, deviceBucket)
        val onTunnel = tunnelUp()
        val roads = book().roads
        val byEnabled = roads
            .filterNot { it.kind == RoadKind.T && !onTunnel }
            .partition { !isSwitchedOff(it, disabled) }
        val (onPlain, onEntry) = byEnabled.first.partition { it.kind != RoadKind.G }
        val (offPlain, offEntry) = byEnabled.second.partition { it.kind != RoadKind.G }
        val layers = listOf(onPlain, offPlain, onEntry + offEntry)
        var found: Road? = null
        var stillCurrent = true
        val outcomes = LinkedHashMap<String, String>()
        for (layer in layers) {
            // A road found in one layer ends the walk; later layers are never probed.
            if (found != null || !stillCurrent) break
            probeAll(order(layer, remembered, suspect), params,
                { stillCurrent && outranks(found, it) }) { c, result ->
                outcomes[c.id] = outcomeOf(c, result)
                // Within a layer, a strictly stronger answer commits again and replaces the
                // earlier road.
                if (result !is ProbeResult.Us || !outranks(found, c)) return@probeAll
                found = c
                // False means the round is stale: nothing more from it is committed, and finish is
                // skipped.
                stillCurrent = commit(run, c)
            }
        }
        if (stillCurrent) finish(run, found, roads, outcomes)
    }

    // Nothing found yet, or strictly stronger than what this round found.
    private fun outranks(found: Road?, c: Road): Boolean = found == null || isStronger(c, found)

    /** A round's road answered as ours: make it current unless the round is stale. */
    private fun commit(run: RaceRun, c: Road): Boolean {
        val cuts = synchronized(lock) {
            // The token, not the generation alone, marks the latest round: one generation can
            // start several rounds.
            if (run.gen != generation || run.token !== raceToken) return false
            // Committing the road that is already current keeps its currentSince, so the upgrade
            // interval does not restart.
            if (_current.value?.id != c.id) {
                _current.value = c
                currentSince = clock()
            }
            roadNetwork = run.net
            suspicious -= c.id
            noRoad = null
            // The cuts are gathered under the lock but run after it is released, by cutAll below,
            // so a cut callback never runs while the lock is held.
            moveOffLocked(c)
        }
        remember(run.net, c.id)
        // Only the first commit of a round reaches waiters; a later, stronger commit changes
        // current but not this value.
        run.first.complete(c)
        cutAll(cuts)
        return true
    }

    private fun finish(run: RaceRun, found: Road?, roads: List<Road>, outcomes: Map<String, String>) {
        val retry = synchronized(lock) {
            if (run.gen != generation || run.token !== raceToken) return
            // A round that found a road has already committed it.
            if (found != null) return
            _current.value = null
            leaving = null
            roadNetwork = run.net
            currentSince = clock()
            if (dirty) {
                // The network may have changed mid-round: look again instead of holding the "no".
                racing = null
                race = startRaceLocked(run.net)
                true
            } else {
                // The hold is tied to the book snapshot this round probed, not to the book at the
                // time of the check.
                noRoad = NoRoad(run.gen, roads, currentSince)
                false
            }
        }
        Log.w(TAG, (if (retry) "no road, the network may have come alive meanwhile — looking again: " else "no road: ") +
            outcomes.entries.joinToString { "${it.key}=${it.value}" })
    }

    /** Starts a climb to a stronger road once the current one has been
     *  current for the upgrade interval. */
    private fun maybeUpgrade(road: Road) {
        val interval = TacticsPolicy.upgradeIntervalMs(tactics())
        synchronized(lock) {
            if (upgrade?.isActive == true) return
            if (_current.value?.id != road.id) return
            if (clock() - currentSince < interval) return
            startUpgradeLocked(road)
        }
    }

    /** Climbs from a current mirror road (kind D) right away, unless a race or
     *  a climb is already running. */
    override fun climbFromMirror() {
        try {
            val current = liveCurrent() ?: return
            if (current.kind != RoadKind.D) return
            synchronized(lock) {
                // No climb while a round is running.
                if (upgrade?.isActive == true || racing?.isActive == true) return
                if (_current.value?.id != current.id) return
                startUpgradeLocked(current)
            }
        } catch (e: Exception) {
            // A climb is best-effort: a throw here must not unwind into the caller.
            onError("road climb failed", e)
        }
    }

    private fun startUpgradeLocked(from: Road) {
        // Reset before the climb, so a climb that finds nothing is not started again until another
        // interval has passed.
        currentSince = clock()
        // The climb applies only within this generation.
        val round = generation
        upgrade = scope.launch(upgradeFailure) { runUpgrade(from, round) }
    }

    private suspend fun runUpgrade(from: Road, round: Long) {
        val live = tactics()
        val disabled = TacticsPolicy.activeDisables(live, true, deviceBucket)
        val suspect = synchronized(lock) { suspicious.toSet() }
        val onTunnel = tunnelUp()
        val walking = book().roads
            .filterNot { it.kind == RoadKind.T && !onTunnel || isSwitchedOff(it, disabled) }
        // Only roads sorted ahead of the current one are candidates: a stronger kind, or the same
        // kind with more pins. If the current road is not in the list, every road is a candidate.
        val stronger = order(walking, null, suspect).takeWhile { it.id != from.id }
            .filter { it.id !in suspect }
        if (stronger.isEmpty()) return
        var found: Road = from
        var stillCurrent = true
        probeAll(stronger, TacticsPolicy.raceParams(live), { stillCurrent && (found === from || isStronger(it, found)) }) { c, result ->
            if (result is ProbeResult.Us && (found === from || isStronger(c, found))) {
                var key: NetworkKey? = null
                val taken = synchronized(lock) {
                    // Only while the generation lasts and the road climbed from is still current.
                    if (round == generation && _current.value?.id == found.id) {
                        _current.value = c
                        currentSince = clock()
                        key = roadNetwork
                        true
                    } else false
                }
                if (!taken) { stillCurrent = false; return@probeAll }
                found = c
                // The key is read under the lock above and written to memory outside it.
                key?.let { remember(it, c.id) }
            }
        }
    }

    private fun remember(key: NetworkKey, id: String) {
        try { memory.remember(key.value, id) } catch (e: Exception) { onError("road memory unwritable", e) }
    }

    private fun isSwitchedOff(c: Road, disabled: Set<RoadSwitch>): Boolean = when (c.kind) {
        RoadKind.T -> RoadSwitch.TUNNEL in disabled
        RoadKind.G -> RoadSwitch.SERVICE_ENTRY in disabled
        RoadKind.I -> RoadSwitch.IP_ROADS in disabled
        RoadKind.N, RoadKind.P, RoadKind.D -> false
    }

    // Strongest kind first, suspicious roads last, the remembered road ahead of all.
    private fun order(roads: List<Road>, remembered: String?, suspect: Set<String>): List<Road> {
        // Example: N with 2 pins, P, and N with 0 pins sort as N(2), N(0), P; suspicious roads
        // then move behind all others, keeping this order.
        val sorted = roads.sortedWith(compareBy<Road> { rankOf(it.kind) }.thenByDescending { it.pins.size })
        val (hope, dubious) = sorted.partition { it.id !in suspect }
        val ordered = hope + dubious
        // A remembered road that is now suspicious is not moved ahead.
        val hit = remembered?.let { id -> hope.firstOrNull { it.id == id } } ?: return ordered
        return listOf(hit) + ordered.filterNot { it === hit }
    }

    private suspend fun probeAll(
        roads: List<Road>,
        params: RaceParams,
        wanted: (Road) -> Boolean,
        on: (Road, ProbeResult) -> Unit,
    ) {
        if (roads.isEmpty()) return
        coroutineScope {
            // Shared by the probes of this call, released when they are done.
            val hold = Job()
            try {
                roads.map { road ->
                    launch {
                        // wanted is read when the probe coroutine starts, not when the list is
                        // built.
                        if (wanted(road)) on(road, probeOnce(road, params.probeTimeoutMs, hold))
                    }
                }.joinAll()
            } finally {
                hold.cancel()
            }
        }
    }

    /**
     * One probe within [ceilingMs]; a timeout or an error is [ProbeResult.Dead].
     * Features of an answer that is ours are kept; otherwise they are dropped
     * when [forget] is set.
     */
    internal suspend fun probeOnce(road: Road, ceilingMs: Long, hold: Job?, forget: Boolean = true): ProbeResult {
        // A timeout gives Dead(null), shown as "timeout" in the round's outcomes.
        val result = withTimeoutOrNull(ceilingMs) { probeOrDead(road, hold) } ?: ProbeResult.Dead(null)
        when (result) {
            is ProbeResult.Us -> features[road.id] = result.features
            else -> if (forget) features.remove(road.id)
        }
        return result
    }

    /** One probe; an error is [ProbeResult.Dead], cancellation is passed on. */
    private suspend fun probeOrDead(road: Road, hold: Job?): ProbeResult =
        try {
            prober.probe(road, hold)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed probe is a dead road, not an app error.
            ProbeResult.Dead(e)
        }

    private fun outcomeOf(road: Road, result: ProbeResult): String = when (result) {
        is ProbeResult.Us -> "us"
        ProbeResult.NotUs -> if (RoadIdentity.needsPin(road) && road.pins.isEmpty()) "no-pin" else "not-us"
        is ProbeResult.Dead -> result.cause?.let { "failed:${it.javaClass.simpleName}" } ?: "timeout"
    }

    private fun isCancellation(cause: Throwable): Boolean =
        generateSequence(cause) { it.cause }.take(MAX_CAUSE_DEPTH).any { it is CancellationException }

    /** One race: [first] completes with its first committed road, or null. */
    private class RaceRun(val gen: Long, val token: Any, val net: NetworkKey, val first: CompletableDeferred<Road?>)

    /** No road found on this snapshot of the book at [generation]/[at]:
     *  repeating the same probes is pointless while the snapshot stands. */
    private class NoRoad(val generation: Long, val roads: List<Road>, val at: Long)

    private class Attempt(val road: Road, val cut: () -> Unit)

    internal companion object {
        /** A dial hanging on the current road this long gets the road doubted (see [doubt]). */
        const val DOUBT_AFTER_MS = 1_000L

        private const val DOUBT_PROBE_MS = 1_000L

        // Cause chains arrive from outer layers: a bound on the walk beats
        // trusting that there is no cycle there.
        private const val MAX_CAUSE_DEPTH = 8
        private const val NO_ROAD_HOLD_MS = 30_000L
        private const val HTTPS_PORT = 443
        private const val TAG = "RoadService"

        // Lower is stronger.
        fun rankOf(kind: RoadKind): Int = when (kind) {
            RoadKind.T -> 0
            RoadKind.N, RoadKind.I -> 1
            RoadKind.P -> 2
            RoadKind.D -> 3
            RoadKind.G -> 4
        }

        /**
         * Equal rank is not stronger, so roads of one rank never replace each other on rank alone.
         */
        fun isStronger(a: Road, b: Road): Boolean = rankOf(a.kind) < rankOf(b.kind)
    }
}
