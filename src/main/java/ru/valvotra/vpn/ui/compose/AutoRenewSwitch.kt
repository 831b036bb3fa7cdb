package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The auto-renewal switch.
 *
 * [pressed] holds the value of the tap in flight (null = show the server value), [accepted] the
 * value the server last accepted, and [given] a value already sent by a run that a later tap
 * overtook. Requests run one at a time under [lane]; only the latest tap updates the view.
 */
class AutoRenewSwitch
{
    var pressed by mutableStateOf<Boolean?>(null)
        private set
    private var accepted: Boolean? = null // value the server last accepted
    private var lastTap: Long = 0L // id of the latest tap
    private var owed: (() -> Unit)? = null // pending reread - see again()
    private var given: Boolean? = null // value sent by a run that a later tap overtook
    private val lane = Mutex()

    fun shown(server: Boolean): Boolean = pressed ?: server

    /**
     * Runs the reread left pending by an unconfirmed answer, if there is one.
     */
    fun again() {
        val onto = owed ?: return
        // Cleared before the call, because the reread may leave a new pending reread that must not
        // be wiped.
        owed = null
        onto()
    }

    fun tap(
        scope: CoroutineScope,
        enabled: Boolean,
        send: suspend (Boolean) -> Unit,
        reread: ((Boolean) -> Unit) -> Unit,
        refused: suspend (Throwable) -> Unit,
    ) {
        pressed = enabled // the button shows the tap before the lane is free
        // A pending reread belongs to an earlier tap and is dropped.
        owed = null
        // Ids are taken on the caller's thread, so call order, not coroutine order, decides which
        // tap is latest.
        val mine = ++lastTap
        scope.launch {
            // Errors are kept and handled after the lock is released, so the reread and refused do
            // not hold up the next tap's send.
            var error: Exception? = null
            lane.withLock {
                // Checked once the lock is held, so overtaken taps queued on the lane send
                // nothing.
                if (mine != lastTap) return@launch
                // An overtaken run already sent this value: nothing to send again.
                val alreadySent = given == enabled
                // The first run that gets the lane consumes given, whether it matched or not.
                given = null
                // Example: run 1 sends true while taps false and true arrive; run 1 sets
                // given=true, the false run quits, and the last true run skips its send.
                if (!alreadySent) try
                {
                    send(enabled)
                    // Set only after send returns, so a failed send keeps the previous accepted
                    // value.
                    accepted = enabled
                    // A later tap arrived meanwhile: let it know this value was sent.
                    if (mine != lastTap) given = enabled
                }
                catch (cancelled: CancellationException)
                {
                    // Only the latest tap resets the view; rethrowing keeps the cancellation
                    // visible to the scope.
                    if (mine == lastTap) pressed = null
                    throw cancelled
                }
                catch (e: Exception) { error = e }
            }
            if (mine != lastTap) return@launch // a later tap owns the view

            val onto = confirmation(mine, reread)
            error?.let {
                pressed = accepted // fall back to the last accepted value (null if none yet)
                // The reread runs only when an earlier send was accepted, to confirm that value
                // against the server.
                if (accepted != null) reread(onto)
                refused(it)
                return@launch
            }
            reread(onto)
        }
    }

    /**
     * Handles the reread answer of tap [mine]: a confirmed answer clears the local state,
     * otherwise another reread is left pending for [again].
     */
    private fun confirmation(mine: Long, reread: ((Boolean) -> Unit) -> Unit): (Boolean) -> Unit = { confirmed ->
        if (mine == lastTap) if (confirmed) {
            // Confirmed: both are cleared, so shown() returns the server value again.
            pressed = null
            accepted = null
        } else owed = { reread(confirmation(mine, reread)) }
    }
}
