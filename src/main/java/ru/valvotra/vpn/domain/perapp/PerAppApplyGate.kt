package ru.valvotra.vpn.domain.perapp

import ru.valvotra.vpn.data.repository.VpnState

/**
 * Pure gate/recovery/support model for the seamless live apply. Pure on purpose: no
 * `VpnService`/`Context`/`Network` reference, so every outcome is a plain decision.
 */
object PerAppApplyGate {

    /**
     * This `when` has no else branch, so any new VpnState must be classified here before the code
     * compiles. A connecting tunnel defers the change, while a disconnected or errored one needs
     * no live apply.
     */
    fun shouldApplyLive(state: VpnState): GateResult = when (state) {
        VpnState.CONNECTED -> GateResult.APPLY
        VpnState.CONNECTING -> GateResult.DEFER
        VpnState.DISCONNECTED,
        VpnState.ERROR -> GateResult.NOOP
    }

    /** With the HEV tun the apply is [SeamlessSupport.SEAMLESS]; otherwise [SeamlessSupport.COLD_ONLY]. */
    fun seamlessSupport(usingHevTun: Boolean): SeamlessSupport =
        if (usingHevTun) SeamlessSupport.SEAMLESS else SeamlessSupport.COLD_ONLY

    /** Outcome of re-establishing the tunnel for a live policy change. */
    fun reestablishOutcome(establishSucceeded: Boolean): ReestablishResult =
        if (establishSucceeded) ReestablishResult(true, true, false, false) else ReestablishResult(false, false, true, true)

    /** Whether polling for the core to stop has reached [maxPolls]. */
    fun coreStopExhausted(attempt: Int, maxPolls: Int = CORE_STOP_MAX_POLLS): Boolean = attempt >= maxPolls
    fun coreStopSettled(coreRunning: Boolean): Boolean = !coreRunning

    /** Poll limit while waiting for the core to stop. */
    const val CORE_STOP_MAX_POLLS: Int = 20
}
