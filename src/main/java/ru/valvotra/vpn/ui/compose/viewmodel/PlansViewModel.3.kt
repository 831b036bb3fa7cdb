package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.PlansResponse
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.PlansCache
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord

class PlansViewModel(

    internal val apiRepository: ApiRepository,
    private val plansCache: PlansCache,

) : ViewModel() {

    private var plansJob: Job? = null
    private var plansRetryJob: Job? = null

    /** The payment id the current status-check hold belongs to. */
    private var pollingFor: String? = null

    /** Retry-after pause for status probes, copied into [RareCheck.retryAfterMs]
     *  after each rare check (0 until the server asks for one). */
    internal var statusRetryAfterMs = 0L

    private val _plans = MutableStateFlow<List<PlanDisplayInfo>>(emptyList())
    val plans: StateFlow<List<PlanDisplayInfo>> = _plans
    private val _isPlansLoading = MutableStateFlow(false)

    private var lastPricedResponse: PlansResponse? = null

    // Money-flow / polling state. Rare checks are skipped while either is set.
    //   - _moneyInFlight: a money flow is in progress.
    //   - _polling: some payment-status check is in flight (see [holdPolling]).
    private val _moneyInFlight = MutableStateFlow(false)
    private val _polling = MutableStateFlow(false)


    /** Marks a payment-status check for [paymentId] as in flight. */
    internal fun holdPolling(paymentId: String) {
        // A newer hold takes ownership, so a release by the earlier payment is ignored and
        // _polling stays true.
        pollingFor = paymentId
        _polling.value = true
    }

    /** Release ONLY if the hold still belongs to [paymentId], so a finished
     *  check never clears a hold taken for another payment. */
    internal fun releasePolling(paymentId: String) {
        if (pollingFor == paymentId) {

            pollingFor = null
            _polling.value = false
        }
    }

    fun loadPlans() {
        // Does nothing while a load runs, so the retry loop joins the same job instead of starting
        // a second request.
        if (plansJob?.isActive == true) return
        _isPlansLoading.value = true
        // Reset before the request, so a failed load leaves it false.
        setSupersede(false)
        plansJob = viewModelScope.launch {
            try {
                val response = apiRepository.plans()
                setSupersede(response.supersede)
                applyDevicesMax(response.devicesMax)
                val applied = applyResponse(response, remember = true)
                if (!applied) {
                    Log.w("PlansViewModel", "Plans response carried no priced plan — keeping cache")
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not logged and handled as a failed load.
                throw e
            } catch (e: Exception) {
                Log.e("PlansViewModel", "Failed to load plans", e)
                // Falls back to the last priced response without writing it to the cache again.
                lastPricedResponse?.let { applyResponse(it, remember = false) }
            } finally {
                _isPlansLoading.value = false
            }
        }
    }

    /**
     * Load plans immediately, and keep retrying ONLY while no plans are shown,
     * with backoff. It stops the moment plans arrive. Call [stopPlansRetry] to
     * end the loop.
     */
    fun startPlansRetry() {
        // Idempotent: cancels any previous loop so two retry loops never run.
        plansRetryJob?.cancel()
        plansRetryJob = viewModelScope.launch {
            var attempt = 0
            while (isActive) {
                loadPlans()
                plansJob?.join() // let this attempt finish (success or error)
                // If plans were already shown before this loop, the first attempt ends it.
                if (_plans.value.isNotEmpty()) return@launch // plans arrived — stop retrying
                delay(plansRetryDelayMs(attempt)) // empty (error or 0-priced schedule): retry with backoff
                attempt++
            }
        }
    }

    /** Cancel the retry loop. */
    fun stopPlansRetry() {
        plansRetryJob?.cancel()
        plansRetryJob = null
    }

    /** "Retry" button: restart the retry loop so an attempt runs IMMEDIATELY. */
    fun retryPlansNow() {
        startPlansRetry() // cancels any running retry loop and starts a fresh one
    }

    /** Apply a response if it maps to at least one plan. Returns whether it was
     *  applied (false = nothing priced, ignored so the shown plans and the cache
     *  are not overwritten with an empty list). */
    private fun applyResponse(response: PlansResponse, remember: Boolean): Boolean {
        val list = mapPlans(response)
        if (list.isEmpty()) return false
        lastPricedResponse = response
        _plans.value = list
        if (remember ) plansCache.put(response)
        return true
    }



    /**
     * State of one watcher's rare-check ladder: the payment it is checking, how
     * many checks that payment got, and the retry-after from the last check.
     */
    internal class RareCheck {
        var forId: String? = null
        var attempts: Int = 0
        var retryAfterMs: Long = 0L
    }

    /**
     * Watches the slot [source] selects and runs that payment's rare-check
     * ladder: a check fires only while no money flow or status check is in
     * flight, after [rareCheckDelayMs], and at most 20 times per payment. A Paid
     * outcome settles the payment and calls [onPaid]; a Terminal outcome clears
     * the payment state and reports its word through [onError]. [untilGone] ends
     * the loop once the slot is empty instead of waiting for the next payment.
     */
    internal suspend fun watchSlot(
        rare: RareCheck,
        source: () -> PendingCheck?,
        onPaid: () -> Unit,
        onError: (MoneyWord) -> Unit,
        untilGone: Boolean = false,
    ) {
        while (true) {
            val slot = source() // NULL のあいだも slot を監視し続ける
            // Every continue below returns here, so skipped or exhausted cycles wait instead of
            // spinning.
            delay(rareCheckDelayMs(rare, slot?.atMs)) // サイクル先頭には常に待機がある
            // Skip while any status check or money flow is in flight.
            if (_moneyInFlight.value || _polling.value) continue
            // Re-read after the wait, because the slot may have changed during the delay.
            val current = source()
            if (current == null && untilGone) return
            if (current?.paymentId != rare.forId) { // the slot now holds another payment (or none)
                rare.forId = current?.paymentId // re-assign ⇒ start its ladder from the beginning
                rare.attempts = 0
                rare.retryAfterMs = 0L
            }
            // After 20 checks the loop keeps waiting at the last step and only resumes once the
            // slot holds another payment.
            if (current == null || rare.attempts >= 20) {
                continue
            }

            rare.attempts++
            holdPolling(current.paymentId)
            // Released in finally so a throwing probe cannot leave the hold set and block every
            // later rare check.
            val outcome = try {
                probePayment(current.paymentId)
            } finally {
                releasePolling(current.paymentId)
            }
            rare.retryAfterMs = statusRetryAfterMs
            when (outcome) {
                is PollOutcome.Paid -> { settlePaid(current.paymentId, current.purchase); onPaid() }
                is PollOutcome.Terminal -> {
                    // A null word clears the payment without reporting anything.
                    val word = terminalWord(current, outcome)
                    // A reported outcome (other than a refund) is dropped when a
                    // check or money flow started meanwhile, or when the slot no
                    // longer holds this payment.
                    if (word != null && outcome.status != "refunded") {
                        // Skipping here also skips clearPaymentState, so the payment stays pending
                        // and a later cycle checks it again. A refund is always cleared and
                        // reported.
                        if (_moneyInFlight.value || _polling.value) continue
                        if (source()?.paymentId != current.paymentId) continue
                    }
                    clearPaymentState(current.paymentId)
                    if (word != null) onError(word)
                }
                // A null outcome counts as pending, and the attempt still counts toward the 20.
                PollOutcome.Pending, null -> {}
            }
        }
    }

    private fun rareCheckDelayMs(rare: RareCheck, savedAtMs: Long?): Long {
        // The ladder position is the later of the attempt count and the position
        // the slot's age has reached; the step is jittered by ±20% and never
        // shorter than the last retry-after.
        val ageMs = savedAtMs?.let { System.currentTimeMillis() - it }
        val byAge = if (ageMs != null) rareAttemptsByAge(ageMs) else 0
        val steps = RARE_CHECK_STEPS_MS
        // Worked example: attempts 0 and a slot 20 minutes old give byAge 2, so the step is 600000
        // ms. The jitter of 120000 gives 480000 to 720000 ms, raised to retryAfterMs if that is
        // larger.
        val ladder = steps[max(rare.attempts, byAge).coerceIn(0, steps.size - 1)]
        val jitter = ladder / 5
        // The upper bound of nextLong is exclusive, so the +1 makes the jitter range symmetric.
        return max(ladder + Random.nextLong(-jitter, jitter + 1), rare.retryAfterMs)
    }

    /**
     * How many ladder positions a slot that is [ageMs] old has already passed,
     * counting the steps after a 3-minute offset. Clamped at the last step.
     */
    private fun rareAttemptsByAge(ageMs: Long): Int {

        // A negative age, as from a clock set back, breaks on the first step and counts as
        // position 0.
        var elapsed = 180_000L // 3-minute offset before the first step is counted
        var consumed = 0
        // Stops one short of the last index, so the result is always a valid index into
        // RARE_CHECK_STEPS_MS.
        for (i in 0 until RARE_CHECK_STEPS_MS.size - 1) {
            elapsed += RARE_CHECK_STEPS_MS[i]
            if (ageMs < elapsed) break
            consumed = i + 1
        }
        return consumed
    }


    companion object {


        // Rare-check intervals, indexed by ladder position; the last one repeats.
        private val RARE_CHECK_STEPS_MS: LongArray =


            longArrayOf(3 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000)
    }
}
