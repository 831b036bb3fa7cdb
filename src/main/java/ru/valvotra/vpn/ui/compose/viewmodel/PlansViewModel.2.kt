package ru.valvotra.vpn.ui.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.RenewDefaults
import ru.valvotra.vpn.ui.compose.subscription.devicesCeilingOf

class PlansViewModel(
    private val apiRepository: ApiRepository,
) : ViewModel() {

    private val _selectedPlanId = MutableStateFlow("m1")

    private val _deviceCount = MutableStateFlow(1)

    // Effective ceiling (never below the current subscription's seats).
    private val _devicesMax = MutableStateFlow(5)
    // Server-reported seat ceiling.
    private var serverDevicesMax = 5

    // Seats held by the subscription being renewed. A renewal keeps
    // them even past today's limit, so its own seats must stay selectable —
    // hence also past the purchase ceiling.
    private var currentSeats = 0

    /** Applies the server-reported seat ceiling to every seat-picker state. */
    private fun applyDevicesMax(raw: Int?) {
        // A null keeps the last server ceiling already known.
        if (raw != null) serverDevicesMax = devicesCeilingOf(raw)
        _devicesMax.value = maxOf(serverDevicesMax, currentSeats)
        _minDevices.value = _minDevices.value.coerceAtMost(_devicesMax.value)
        apiRepository.setDevicesMaxSeen(_devicesMax.value)
        // The lower bound is capped by the ceiling because coerceIn throws when min exceeds max. A
        // count in the gap between the server ceiling and the renewed seats is not allowed. It
        // drops to the server ceiling, or up to currentSeats when the minimum already exceeds the
        // server ceiling. Example: server 5, currentSeats 8, count 7 gives 5, or 8 if minDevices
        // is 6.
        _deviceCount.value = _deviceCount.value
            .coerceIn(_minDevices.value.coerceAtMost(_devicesMax.value), _devicesMax.value)
            .let { v -> if (seatsAllowed(v)) v else if (_minDevices.value > serverDevicesMax) currentSeats else serverDevicesMax }
    }

    private val _minDevices = MutableStateFlow(1)

    /** Seats past the purchase ceiling are allowed only when they are the renewed sub's own seats. */
    private fun seatsAllowed(seats: Int) = seats <= serverDevicesMax || seats == currentSeats

    // Saved card selected; null = none or new method
    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)

    private val _moneyInFlight = MutableStateFlow(false)
    // True while a payment poll runs.
    private val _polling = MutableStateFlow(false)

    // True when a new method is selected instead of a saved card
    private val _useNewMethod = MutableStateFlow(false)

    /** Show CheckPaymentScreen as a banner on the plans screen */
    private val _showCheckPayment = MutableStateFlow(false)

    /** Payment-method notice shown to the user. */
    private val _methodNotice = MutableStateFlow<String?>(null)

    /** Waiting hint after a quick payment. */
    private val _quickWaitNotice = MutableStateFlow<String?>(null)

    private val _quickRefused = MutableStateFlow<Set<Int>>(emptySet())

    /** The running poll and the payment it resolves. */
    private var pollingJob: Job? = null
    private var pollingFor: String? = null
    private var moneyJob: Job? = null
    /** [cancelPayment] fired while a money call was in flight. */
    private var cancelledInFlight = false

    /** Bumped whenever the bank queue changes; [watchBankQueue] recomputes its watchers. */
    private val bankQueueChanged = MutableStateFlow(0)

    fun calcPrice(basePrice: Int, devices: Int): Int =
        (basePrice * deviceMultiplier(devices)).roundToInt()

    /** Price for the UI, with the plan's discount applied. */
    fun priceOf(plan: PlanDisplayInfo, devices: Int): Int =
        if (plan.discountPercent > 0 && plan.discountedPrice != null) {
            (calcPrice(plan.basePrice, devices) * (100 - plan.discountPercent) / 100).coerceAtLeast(1)
        } else calcPrice(plan.basePrice, devices)

    /** Discounted price, non-null only when the plan has a discount. */
    fun discountedPriceOf(plan: PlanDisplayInfo, devices: Int): Int? =
        priceOf(plan, devices).takeIf { plan.discountPercent > 0 && plan.discountedPrice != null }

    fun perMonth(basePrice: Int, days: Int, devices: Int): Int? {
        val total = calcPrice(basePrice, devices)
        // A month counts as 30 days. Plans of one month or less get no per-month figure. Example:
        // 90 days at a total of 900 gives 3 months and 300.
        val months = days / 30.0
        return if (months > 1) (total / months).roundToInt() else null
    }

    fun selectPlan(planId: String) { _selectedPlanId.value = planId }

    fun setDevices(count: Int) {
        // Keep within bounds; seats past the purchase ceiling only for the renewed sub's own count.
        val clamped = count.coerceIn(_minDevices.value, _devicesMax.value).let {
            // Values between the server ceiling and currentSeats are skipped. Stepping up jumps to
            // currentSeats and stepping down falls to the ceiling. Example: server 5, seats 8, so
            // 5→6 gives 8 and 8→7 gives 5.
            if (seatsAllowed(it)) it else if (it > _deviceCount.value) currentSeats else serverDevicesMax
        }
        // If the jump lands outside the current bounds, the previous count is kept.
        _deviceCount.value = if (clamped in _minDevices.value.._devicesMax.value) {
            clamped
        } else {
            _deviceCount.value  // invalid, ignore
        }
    }

    /**
     * Prepares the renewal modal: current sub plan and seats pre-selected,
     * notices reset and payment methods reloaded.
     */
    fun prepareRenew(defaults: RenewDefaults) {
        _selectedPlanId.value = defaults.planId
        // Set before applyDevicesMax so the new ceiling already includes the renewed
        // subscription's seats.
        currentSeats = defaults.currentSeats
        applyDevicesMax(defaults.devicesMax)
        // Applied after the ceiling so both the minimum and the count are clamped against the new
        // maximum.
        _minDevices.value = defaults.minDevices.coerceIn(1, _devicesMax.value)
        _deviceCount.value = defaults.devices.coerceIn(_minDevices.value, _devicesMax.value)
        // A fresh modal: no stale quick-pay hint or refusals to inherit.
        _quickWaitNotice.value = null
        refreshQuickPayAvailable()
        _quickRefused.value = emptySet()
        _methodNotice.value = null
        loadPaymentMethods()
    }

    fun selectPaymentMethod(method: PaymentMethod?) {
        _selectedPaymentMethod.value = method
        // Choosing a saved card, or clearing the choice with null, turns off the new-method flag.
        _useNewMethod.value = false
    }

    fun selectNewMethod() {
        _selectedPaymentMethod.value = null
        _useNewMethod.value = true
    }

    /** New method of chosen type. */
    private val _selectedPaymentType = MutableStateFlow<NewPaymentType?>(null)

    fun selectPaymentType(type: NewPaymentType) {
        _selectedPaymentType.value = type
        _useNewMethod.value = true
        _selectedPaymentMethod.value = null
    }

    fun cancelPayment() {
        // A poll for the live quick-pay checkout keeps running: the bank can
        // still confirm it, so [polling] stays true until it does or denies.
        val pollingFor = pollingFor
        // Polls for other payments, or with no payment at all, stop here.
        if (pollingFor == null || pollingFor != liveQuick()?.paymentId) {
            pollingJob?.cancel()
            pollingJob = null
            this.pollingFor = null
            _polling.value = false
        }
        _methodNotice.value = null
        // Lets the in-flight money call know it was cancelled.
        if (moneyJob?.isActive == true) cancelledInFlight = true
    }

    /**
     * Resumes polling a pending payment left unfinished, e.g. after the screen reopens.
     */
    fun resumePollingIfNeeded(onPaid: () -> Unit, onError: (MoneyWord) -> Unit) {
        // No resume while a money call is running or a poll is already active. Only the first
        // stored check is resumed.
        if (_moneyInFlight.value) return
        val stored = pendingChecks()
        if (stored.isEmpty() || pollingJob?.isActive == true) return
        val createdAt = System.currentTimeMillis()
        holdPolling(stored.first().paymentId)
        pollingJob = viewModelScope.launch {
            finishPoll(
                p = resumePollingAuthed(stored.first().paymentId, createdAt).first,
                onPaid = {
                    if (stored.first().isQuickPay) noteQuickPaySucceeded()
                    retireChecks()
                    onPaid()
                },
                onError = { w ->
                    if (stored.first().isQuickPay) toQuickOutcome(w.code)?.let { retireChecks(noQpOutcome(it)) }
                    // The local record is retired on paid or cancelled only.
                    onError(w)
                },
            )
        }
    }

    /** User-initiated poll on the «Проверить оплату» banner — same machinery as error-driven poll. */
    fun checkPayment(
        onPaid: () -> Unit,
        onError: (String) -> Unit,
        onUnconfirmed: (String) -> Unit = onError,  // no final result yet
    ) {
        // Unlike resume, this also refuses while a poll is flagged as running.
        if (_moneyInFlight.value || _polling.value) return
        val stored = pendingChecks()
        if (stored.isEmpty()) return
        holdPolling(stored.first().paymentId)
        // The banner is hidden before the poll starts.
        _showCheckPayment.value = false
        pollingJob = viewModelScope.launch {
            finishPoll(
                p = checkPaymentAuthed(stored.first().paymentId).first,
                onPaid = {
                    if (stored.first().isQuickPay) noteQuickPaySucceeded()
                    retireChecks()
                    onPaid()
                },
                onError = { w ->
                    if (stored.first().isQuickPay) toQuickOutcome(w.code)?.let { retireChecks(noQpOutcome(it)) }
                    w.fallback.invoke().let {
                        // A "no result yet" answer goes to onUnconfirmed, which defaults to
                        // onError.
                        if (w.code == WordCode.CHECK_PAYMENT_NO_RESULT) onUnconfirmed(it) else onError(it)
                    }
                },
            )
        }
    }

    /**
     * Watches a pending payment with two concurrent watchers; returns once
     * both have finished.
     */
    suspend fun watchPendingPayment(onPaid: () -> Unit, onError: (MoneyWord) -> Unit) {
        // coroutineScope waits for both watchers. A failure in one cancels the other.
        coroutineScope {
            launch { watchPaidStatus(onPaid, onError) }
            launch { watchPendingStatus(onPaid, onError) }
        }
    }

    /** Keeps one watcher per queued payment, refreshed on every [bankQueueChanged] bump. Never returns. */
    internal suspend fun watchBankQueue(onPaid: () -> Unit, onError: (MoneyWord) -> Unit): Nothing =
        coroutineScope {
            val watchers = LinkedHashMap<String, Job>()
            // Collecting a StateFlow never completes, which is why this returns Nothing.
            // Cancelling the caller cancels every watcher launched here.
            bankQueueChanged.collect {
                val active = pendingChecks().map { it.paymentId }.toSet()
                // Stop watchers whose payment left the queue.
                watchers.keys.filterNot { it in active }.forEach { watchers.remove(it)?.cancel() }
                for (id in active) {
                    // Watchers are keyed by payment id, so a payment already being watched gets no
                    // second watcher.
                    if (id !in watchers) watchers[id] = launch { watchBankPayment(id, onPaid, onError) }
                }
            }
        }
}
