package ru.valvotra.vpn.domain.connection

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.localproxy.LocalSocksCredentials

/**
 * Pure decisions for the core restart loop (NOT the stop poll itself).
 *
 * 1. **Resync target.** Once the core is down the UI must be `DISCONNECTED`. If the core is STILL
 *    running at the check instant, do not paint either way.
 *
 * 2. **`onCoreUp`.** If a stop was asked meanwhile, answer `STOP_AGAIN` so the loop runs one more
 *    stop turn. Otherwise `CONNECTED`.
 *
 * 3. **Config download short-circuit.** When the core is already up AND the state is `CONNECTED`,
 *    the config is not re-downloaded. Otherwise the download is allowed.
 *
 * 4. **HEV rebind.** A new HEV binding is needed iff the SOCKS credentials changed.
 *
 * 5. **`shouldRetryStopLoop`** — at most [ConnectRecoveryPolicy.MAX_STOP_RETRIES] extra stop turns.
 *
 * Pure object (no Android, no coroutines) — JVM tests do not need Robolectric or a mocked Context.
 */
object ConnectRecoveryPolicy {

    /** Polls of the stop wait for a cold stop: 20×25 ms ≈ 500 ms budget. */
    const val COLD_STOP_MAX_POLLS = 20

    /** Extended budget for the restart wait: 40×25 ms ≈ 1 s. */
    const val RESTART_STOP_MAX_POLLS = 40

    /** One poll interval in ms. */
    const val STOP_POLL_INTERVAL_MS = 25L

    /** Maximum number of EXTRA stop turns. */
    const val MAX_STOP_RETRIES = 1

    /**
     * The state to resync to after a stop, or `null` if nothing yet: the core is still running, so
     * the state is left alone.
     */
    fun stopResyncState(coreRunning: Boolean): VpnState? =
        if (coreRunning) null else VpnState.DISCONNECTED

    /**
     * CONNECTED declares success. STOP_AGAIN means a stop was asked while the core came up, so the
     * loop runs one more stop turn instead of painting the state as connected.
     */
    enum class CoreUp { CONNECTED, STOP_AGAIN }

    /**
     * What to do once the core is up: declare success, or stop again if a stop was asked meanwhile.
     */
    fun onCoreUp(stopAsked: Boolean): CoreUp =
        if (stopAsked) CoreUp.STOP_AGAIN else CoreUp.CONNECTED

    /**
     * Whether to skip downloading the config (rule 3).
     *
     * `true` = short-circuit: the core is running and the state is `CONNECTED`. Anything else is a
     * download; in particular a not-running core is always a download, even when the state still
     * says `CONNECTED`.
     */
    fun skipConfigDownload(coreRunning: Boolean, state: VpnState): Boolean =
        coreRunning && state == VpnState.CONNECTED

    /**
     * Rule 4: the HEV needs rebinding iff the SOCKS credentials differ. Equal credentials (or both
     * `null`) keep the existing binding; a first connect (`null` before, non-null after) rebinds.
     */
    fun needsHevRebind(
        credsBefore: LocalSocksCredentials?,
        credsAfter: LocalSocksCredentials?,
    ): Boolean = credsBefore != credsAfter

    /**
     * Rule 5: another stop turn is worth it iff this one did not settle, retries are enabled, AND we
     * have not yet spent our extra turns.
     */
    fun shouldRetryStopLoop(settled: Boolean, retriesUsed: Int, retryEnabled: Boolean): Boolean =
        !settled && retryEnabled && retriesUsed < MAX_STOP_RETRIES
}
