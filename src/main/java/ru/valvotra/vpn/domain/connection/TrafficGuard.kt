package ru.valvotra.vpn.domain.connection

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The guard's heart: the VPN is on, yet the traffic has stopped — fix it.
 *
 * Pure domain: it knows nothing about the device. Traffic checks and
 * everything the device does sit behind the [TrafficProbe] and [Phone] ports.
 */
class TrafficGuard(
    private val phone: Phone,
    private val probe: TrafficProbe,
    private val bad: BadServers,
    private val clock: () -> Long,
) {
    private val _state = MutableStateFlow(TrafficState.CHECKING)
    val state: StateFlow<TrafficState> = _state.asStateFlow()

    private val _rotatingTo = MutableStateFlow<String?>(null)
    /** The server the guard is switching to. */
    val rotatingTo: StateFlow<String?> = _rotatingTo.asStateFlow()

    /**
     * Serialises episodes: a verify that comes while one is running waits instead of racing the
     * switch.
     */
    private val episodes = Mutex()
    private var lastNet: String? = null
    private val switches = ArrayDeque<Long>()
    private val cutSwitches = ArrayDeque<Long>()

    // Proxies caught cut: they are marked bad like the others, but
    // can still be tried last, so a false alarm on a good proxy can kill nothing.
    private val cutOnly = mutableSetOf<String>()

    // The next check knows: the user switched by hand,
    // the counter must not listen to the old network's history.
    private val byHand = AtomicBoolean(false)

    /** Verify the working proxy's traffic — proactively or on a signal. */
    suspend fun verify(fresh: Boolean, deep: Boolean = fresh) = episodes.withLock {
        if (fresh) _state.value = TrafficState.CHECKING
        if (!phone.vpnOn()) return@withLock
        val net = phone.network()
        if (net == null) { noVerdict(); return@withLock }
        val viaAnother = net != lastNet
        // getAndSet consumes the hand-switch flag, so only one check starts the budgets afresh.
        if (byHand.getAndSet(false) || viaAnother) {
            switches.clear()
            cutSwitches.clear()
        }
        lastNet = net
        val gen = phone.generation()
        // Null means the core did not come up or kept changing; no server is marked.
        val (proxy, outcome) = steady(deep, gen) ?: run { restarting(); return@withLock }
        if (outcome == Found.CARRIES) { goHome(net); return@withLock }
        // Only when the network carries traffic without the VPN is the
        // failure the proxy's fault; otherwise nobody is banned.
        if (!judged(net)) return@withLock
        switchAway(proxy, gen, net, outcome)
    }

    /** Fast-home: the traffic carries, so rotate back to the home server if there is one. */
    private suspend fun goHome(net: String) {
        val home = phone.home(bad.active()) ?: return
        val gen = phone.generation()
        // Any outcome but SWITCHED leaves the current server as it is.
        if (phone.rotate(home.code, home.body, gen) != ServerSwitcher.Outcome.SWITCHED) return
        val (proxy, outcome) = steady(true, gen) ?: run { restarting(); return }
        if (outcome == Found.CARRIES) return // VPN is proven — stay home
        // Unlike verify, a hesitation here reports CHECKING rather than leaving a stale OK.
        if (!judged(net, TrafficState.CHECKING)) return
        switchAway(proxy, gen, net, outcome)
    }

    private suspend fun check(deep: Boolean): Found = when {
        !TrafficCheck.passes(probe) -> Found.FAILED
        else -> {
            // OK is set as soon as the plain check passes, even if a deep check then finds a cut.
            _state.value = TrafficState.OK
            if (!deep) Found.CARRIES
            // A cut must show twice in a row: one gap is not a hole.
            else if (!probe.cut()) Found.CARRIES
            else if (probe.cut()) Found.CUT else Found.CARRIES
        }
    }

    /**
     * Checks the running core, up to three times. A verdict counts when the
     * traffic carries, when the core stayed the same during the check, or when
     * the generation has moved on; a core that changed mid-check is checked again.
     * Null when the core does not come up or never holds still.
     */
    private suspend fun steady(deep: Boolean, gen: Long): Pair<Server?, Found>? {
        repeat(3) {
            val core = runningCore() ?: return null
            val proxy = phone.running()
            val outcome = check(deep)
            // A failed or cut verdict counts only if the core is the same one that was up before
            // the check.
            val proved = outcome == Found.CARRIES || phone.coreState().value == core
            if (proved) return proxy to outcome
            // The generation moved, so the verdict is returned, and the caller's own generation
            // check stops it.
            if (phone.generation() != gen) return proxy to outcome
        }
        return null
    }

    private suspend fun runningCore(): CoreCycles.Core? =
        phone.coreState().value.takeIf { it.up }
            ?: withTimeoutOrNull(CORE_UP_MS) { phone.coreState().first { it.up } }

    /** The core is restarting; judging it now is pointless. */
    private fun restarting() = run { _state.value = TrafficState.CHECKING }

    /**
     * Confirmed that the given network carries traffic without the VPN — only
     * then does this count as the current proxy's undeniable death. Otherwise
     * [otherwise] (the caller's verdict for this hesitation).
     */
    private suspend fun judged(net: String, otherwise: TrafficState? = null): Boolean {
        // The network changed while judging, so the failure is not pinned on the proxy.
        if (phone.network() != net) { noVerdict(otherwise); return false }
        if (phone.internet()) return true
        // No internet even without the VPN: not the proxy's fault. On the
        // same network we are offline; otherwise there is no verdict.
        if (phone.network() == net) _state.value = TrafficState.OFFLINE
        else noVerdict(otherwise)
        return false
    }

    /** No verdict — we won't ban the proxy; a captive portal is reported as such. */
    private fun noVerdict(otherwise: TrafficState? = null) {
        if (phone.portal()) _state.value = TrafficState.PORTAL
        else otherwise?.let { _state.value = it }
    }

    /** Nothing is being guarded: report CHECKING, not a stale verdict. */
    fun idle() = run { _state.value = TrafficState.CHECKING }

    /** The user connected by hand: the next check starts the switch counters afresh. */
    fun connectedByHand() = run { byHand.set(true) }

    private suspend fun switchAway(checked: Server?, gen: Long, net: String, failed: Found) {
        var (proxy, outcome) = checked to failed
        while (true) {
            if (!phone.vpnOn()) return
            // Checked before marking, so the proxy gets no ban once someone else has switched.
            if (phone.generation() != gen) { _state.value = TrafficState.CHECKING; return } // someone else already switched
            proxy?.code?.let {
                bad.mark(it)
                // A proxy that later fails outright loses its cut-only status and can no longer be
                // retried.
                if (outcome == Found.CUT) cutOnly += it else cutOnly -= it
            }

            // Failures and cuts keep separate budgets: at most MAX_SWITCHES
            // patient switches within 30 minutes each.
            val now = clock()
            val tunneled = outcome == Found.CUT
            val recent = if (tunneled) cutSwitches else switches
            // Drops switch times 30 minutes old or older. Example: at minute 40 with entries at 5,
            // 12 and 25, only 5 goes (35 ≥ 30), leaving two, so a third patient switch is still
            // allowed.
            while (recent.isNotEmpty() && now - recent.first() >= 30 * 60_000) recent.removeFirst()
            val next = phone.candidates(bad.active())
                .firstOrNull { it.code != proxy?.code && it.body != proxy?.body }
            val patient = next != null && recent.size < MAX_SWITCHES

            // Candidates or budget ran out but there's a suspect — we'll try it one more time.
            val retry = if (patient) next else if (tunneled) null else cutServer()
            if (retry == null) {
                if (tunneled) return // a suspect, but no budget — we leave it as is until the user
                // Nothing left to try: the VPN goes off.
                phone.turnOff()
                _state.value = TrafficState.ALL_DEAD
                return
            }

            _rotatingTo.value = retry.code
            _state.value = TrafficState.SWITCHING
            // Only patient switches spend budget; retrying a cut-only server costs none.
            if (patient) recent.addLast(now)

            when (phone.rotate(retry.code, retry.body, gen)) {
                ServerSwitcher.Outcome.SWITCHED -> {
                    if (!phone.vpnOn()) return
                    // A cut-only retry gets only the plain check, so its cut is not tested again.
                    val (p, o) = steady(patient, gen) ?: run { restarting(); return }
                    proxy = p; outcome = o
                    if (outcome == Found.CARRIES) return
                    if (!judged(net, TrafficState.CHECKING)) return
                }
                // The candidate would not start: mark it bad too.
                ServerSwitcher.Outcome.FAILED -> { bad.mark(retry.code); cutOnly -= retry.code }
                ServerSwitcher.Outcome.SUPERSEDED,
                ServerSwitcher.Outcome.VPN_OFF,
                ServerSwitcher.Outcome.WAITING,
                -> { _state.value = TrafficState.CHECKING; return } // not a verdict about anyone
            }
        }
    }

    /**
     * A substitute from the banned list, if it is the only thing left: a server
     * banned only for a cut. Not a death sentence — its traffic was cut, not dead.
     */
    private fun cutServer(): Candidate? {
        val banned = bad.active()
        // Only codes still inside the active ban are spared; expired ones come back as ordinary
        // candidates.
        val spared = cutOnly.filterTo(mutableSetOf()) { it in banned }
        if (spared.isEmpty()) return null
        // Every other banned code stays excluded, so only a spared server can come back from this
        // list.
        return phone.candidates(banned - spared).firstOrNull { it.code in spared }
    }

    private enum class Found { CARRIES, FAILED, CUT }

    data class Server(val code: String?, val body: String?)

    /** The next escape candidate: the code catches the duplicates, the body catches the shadow set. */
    data class Candidate(val code: String, val body: String)

    /** The guard's access to the device. */
    interface Phone {
        fun vpnOn(): Boolean
        fun network(): String?
        fun coreState(): StateFlow<CoreCycles.Core>
        fun generation(): Long
        /** The server the core is running now. */
        fun running(): Server?

        /**
         * - [internet]: does the network carry traffic without the VPN.
         * - [portal]: does the network sit behind a captive portal.
         */
        suspend fun internet(): Boolean
        fun portal(): Boolean
        suspend fun rotate(code: String, body: String, expectGen: Long): ServerSwitcher.Outcome

        /** Servers to switch to, leaving out [bad]. */
        fun candidates(bad: Set<String>): List<Candidate>

        /** The home server to return to, or null. */
        fun home(bad: Set<String>): Candidate?

        /** We turn off the VPN when no server is left. */
        fun turnOff()
    }

    companion object {
        /** How long to wait for the core to come up. */
        const val CORE_UP_MS = 8_000L

        const val PERIOD_MS = 60_000L
        const val RESTART_RECHECKS = 2

        /** Patient switches allowed within 30 minutes. */
        const val MAX_SWITCHES = 3

        /** Calls [check] every [periodMs] while the screen is on, and at once when it comes back on. */
        suspend fun periodic(screenOn: Flow<Boolean>, periodMs: Long, check: () -> Unit) {
            var wasOff = false
            // collectLatest cancels the endless loop the moment the screen turns off.
            screenOn.distinctUntilChanged().collectLatest { on ->
                if (!on) { wasOff = true; return@collectLatest }
                // An immediate check happens only after an off period, not on the very first on.
                if (wasOff) check()
                while (true) { delay(periodMs); check() }
            }
        }
    }
}
