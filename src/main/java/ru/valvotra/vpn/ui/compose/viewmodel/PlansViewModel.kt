package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.ChargeMarkerStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PlansCache
import ru.valvotra.vpn.data.repository.SuccessDebt
import ru.valvotra.vpn.data.repository.banAlive
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.valvotra.vpn.ui.compose.subscription.RenewDefaults
import ru.valvotra.vpn.ui.compose.subscription.devicesCeilingOf
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.valvotra.vpn.data.model.PlansResponse
import ru.valvotra.vpn.ui.compose.utils.isDiscountAlive
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ChargeMarker
import ru.valvotra.vpn.ui.compose.components.NetworkErrorSignal
import ru.valvotra.vpn.data.model.QuickPayResponse
import ru.valvotra.vpn.data.repository.PendingBankPayment
import ru.valvotra.vpn.ui.compose.subscription.paymentMethodLabel
import ru.valvotra.vpn.data.repository.queueWith
import retrofit2.HttpException
import ru.valvotra.vpn.data.repository.PendingSeatPayment
import ru.valvotra.vpn.data.model.PaymentStatusResponse
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel.Companion.METHOD_GONE_REASONS



private val PLAN_LAYOUT = listOf(
    PlanLayout("month", "1 мес", 30),
    PlanLayout("quarter", "3 мес", 90),
    PlanLayout("halfyear", "6 мес", 180),
    PlanLayout("year", "1 год", 365),
)

/** Коды причин отказа ЮKassa. */
val YOOKASSA_DECLINE_REASONS: Set<String> = setOf(
    "3d_secure_failed", "call_issuer", "canceled_by_merchant", "card_expired",
    "country_forbidden", "deal_expired", "expired_on_confirmation",
    "expired_on_capture", "fraud_suspected", "general_decline",
    "identification_required", "insufficient_funds", "internal_timeout",
    "invalid_card_number", "invalid_csc", "issuer_unavailable",
    "payment_method_limit_exceeded", "payment_method_restricted",
    "permission_revoked", "unsupported_mobile_operator", "rejected_by_timeout",
)

/**
 * Итог опроса статуса платежа. Возврат (флаг `refunded` или статус `refunded`)
 * терминален и несёт слова сервера; без них нейтральный текст ставится, только
 * если флаг возврата не выставлен. Иначе `paid` → [PollOutcome.Paid],
 * терминальный статус → [PollOutcome.Terminal], остальное → [PollOutcome.Pending].
 */
internal fun paymentOutcome(status: PaymentStatusResponse): PollOutcome {
    // Refund is checked before paid, so a refunded payment with paid set is Terminal, never Paid.
    // With the refund flag set and no server words, words stay null.
    if (status.refunded || status.status.trim().lowercase() == REFUNDED_STATUS) {
        return PollOutcome.Terminal(
            REFUNDED_STATUS,
            serverWords(status.errorMessage, status.message) ?: if (status.refunded) null else REFUND_NEUTRAL,
        )
    }
    if (status.paid) return PollOutcome.Paid
    // Matching ignores case and surrounding spaces, but Terminal keeps the raw status.
    return if (status.status.trim().lowercase() in TERMINAL_PAYMENT_STATUSES) {
        PollOutcome.Terminal(status.status)
    } else {
        PollOutcome.Pending
    }
}

internal fun paymentErrorText(e: Throwable): String? =
    (e as? PaymentFailure)?.text ?: ServerRefusal.humanReason(e)

/**
 * Пауза до повтора загрузки тарифов: удвоение с потолком плюс джиттер до
 * четверти паузы. Источник джиттера передаётся параметром.
 */
internal fun plansRetryDelayMs(attempt: Int, random: Random = Random.Default): Long {
    // Attempt is clamped to 0..16 so the shift cannot overflow: 1000 shl 16 is 65,536,000, then
    // capped. Attempt 0 gives 1000 ms, 3 gives 8000, and 4 and up give 10000.
    val step = (PLANS_RETRY_BASE_MS shl attempt.coerceIn(0, 16))
        .coerceAtMost(PLANS_RETRY_CAP_MS)
    // The bound is exclusive, so +1 makes the jitter span 0..step/4 inclusive, for example 0..2500
    // at the cap.
    return step + random.nextLong(step / PLANS_RETRY_JITTER_PART + 1)
}

private const val PLANS_RETRY_BASE_MS = 1_000L
private const val PLANS_RETRY_CAP_MS = 10_000L
private const val PLANS_RETRY_JITTER_PART = 4

private val TERMINAL_PAYMENT_STATUSES = setOf("canceled", "cancelled", "expired", "failed")

internal const val REFUNDED_STATUS = "refunded"

/** Нейтральный текст о возврате денег за платёж. */
internal const val REFUND_NEUTRAL = "Деньги за этот платёж возвращены"

/** Уведомление: оплата мест сохранённой картой ждёт подтверждения банка. */
const val SLOT_WAIT_RENEW_NOTICE =
    "Ждёт подтверждения оплата мест сохранённой картой — сохранённые " +
        "способы вернутся после ответа банка. Продлить можно через банк."

@HiltViewModel
class PlansViewModel @Inject constructor(
    internal val apiRepository: ApiRepository,
    private val savedStateHandle: SavedStateHandle,
    private val plansCache: PlansCache,
    private val chargeMarker: ChargeMarkerStore,
    internal val trail: PaymentTrailStore
) : ViewModel() {

    internal class RareCheck {
        var attempts = 0
        var forId: String? = null
        var retryAfterMs = 0L
    }

    /**
     * A payment awaiting confirmation. Quick and bank payments are both
     * revisited through the same check. A payment older than [CHECK_AFTER_MS]
     * counts as old.
     */
    data class PendingCheck(
        val paymentId: String,
        /** Epoch ms the payment was attempted; null when its time is unknown. */
        val atMs: Long?,
        /** The bought tariff, when we still know it. */
        val purchase: PaidPurchase?,
        /** Whether this is the quick payment rather than a bank one. */
        val quick: Boolean = false
    ) {
        fun old(now: Long): Boolean {
            val at = atMs ?: return false
            // With CHECK_AFTER_MS of 600000, a payment made at 0 is old from now = 600000 on; an
            // unknown time is never old.
            return now - at >= CHECK_AFTER_MS
        }
    }

    private data class PaymentIntent(
        val key: String,
        val paymentId: String,
        val confirmationUrl: String,
        val createdAtMs: Long
    )
    // Number of confirmation sheets currently open; never below zero.
    private var confirmSheetsOpen = 0
    /**
     * This is an in-memory copy only. Reads go through lastAttempt() so it falls back to the
     * trail.
     */
    private var lastAttemptId: String? = null

    /**
     * If no loaded plan has this id, selectedPlan stays null.
     */
    private val _selectedPlanId = MutableStateFlow("year")
    val selectedPlanId = _selectedPlanId.asStateFlow()

    private val _deviceCount = MutableStateFlow(1)
    val deviceCount = _deviceCount.asStateFlow()

    // Server-allowed maximum.
    private val _devicesMax = MutableStateFlow(10)
    val devicesMax = _devicesMax.asStateFlow()
    private var serverDevicesMax = 10

    // Minimum devices valid for the current profile.
    private val _minDevices = MutableStateFlow(1)
    val minDevices = _minDevices.asStateFlow()

    // Loaded plans.
    private val _plans = MutableStateFlow<List<PlanDisplayInfo>>(emptyList())
    val plans = _plans.asStateFlow()

    private val _isPlansLoading = MutableStateFlow(false)
    val isPlansLoading = _isPlansLoading.asStateFlow()

    private val _paidPurchase = MutableStateFlow<PaidPurchase?>(null)

    // Saved payment methods. paymentMethodsKnown tells an empty list from an
    // unknown one.
    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethods = _paymentMethods.asStateFlow()
    private val _paymentMethodsKnown = MutableStateFlow(false)
    val paymentMethodsKnown = _paymentMethodsKnown.asStateFlow()

    // Selected saved card.
    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)
    val selectedPaymentMethod = _selectedPaymentMethod.asStateFlow()

    private val _moneyInFlight = MutableStateFlow(false)
    val moneyInFlight = _moneyInFlight.asStateFlow()

    private val _polling = MutableStateFlow(false)
    private val _supersede = MutableStateFlow(false)

    // True while money is in flight or the status poll runs.
    val isPaymentInProgress = combine(moneyInFlight, _polling) { inFlight, polling -> inFlight || polling }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Blocks the pay button while money is in flight or a poll runs that is not superseded.
    val payBusy = combine(moneyInFlight, _polling, _supersede) { inFlight, polling, supersede ->
        inFlight || (polling && !supersede)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Bumped when the profile should be fetched again.
    internal val _profileRefresh = MutableStateFlow(0)
    /**
     * Each bump is a distinct value, so collectors refetch on every request rather than once.
     */
    val profileRefresh = _profileRefresh.asStateFlow()

    // User explicitly selected "Pay with another card".
    private val _useNewMethod = MutableStateFlow(true)
    val useNewMethod = _useNewMethod.asStateFlow()

    // False while a charge ban is alive.
    private val _quickPayAvailable = MutableStateFlow(true)
    val quickPayAvailable = _quickPayAvailable.asStateFlow()

    private val _methodNotice = MutableStateFlow<String?>(null)
    val methodNotice = _methodNotice.asStateFlow()

    private val _quickWaitNotice = MutableStateFlow<String?>(null)
    val quickWaitNotice = _quickWaitNotice.asStateFlow()

    private val _quickRefused = MutableStateFlow<Set<Int>>(emptySet())
    val quickRefused = _quickRefused.asStateFlow()
    internal val rareQuick = RareCheck()
    /**
     * rareQuick is one shared record. rareBank holds one record per string key.
     */
    internal val rareBank = mutableMapOf<String, RareCheck>()

    /** Bumped whenever the bank retry queue changes. */
    internal val bankQueueChanged = MutableStateFlow(0)

    /** Success debts still to show; the first one is exposed as [successDebt]. */
    private var debts = emptyList<SuccessDebt>()
    private val _successDebt = MutableStateFlow<SuccessDebt?>(null)
    val successDebt = _successDebt.asStateFlow()

    // Words to show once on the money surface; only the last five are kept.
    private val _moneyWords = MutableStateFlow<List<MoneyWord>>(emptyList())
    val moneyWords = _moneyWords.asStateFlow()

    /** Pending payment id, kept in SavedStateHandle so it survives process death. */
    private val _pendingPaymentId: StateFlow<String?> =
        savedStateHandle.getStateFlow<String?>("pending_payment_id", null)
    /**
     * This is the same flow backed by SavedStateHandle, so a value set under that key reappears
     * after the state is restored.
     */
    val pendingPaymentId: StateFlow<String?> = _pendingPaymentId

    // Show "Check payment" button after user returns from payment browser.
    internal val _showCheckPayment = MutableStateFlow(false)
    val showCheckPayment = _showCheckPayment.asStateFlow()

    // Payment method: SBP or all cards — user chooses.
    private val _selectedPaymentType = MutableStateFlow(NewPaymentType.SBP)
    val selectedPaymentType = _selectedPaymentType.asStateFlow()

    /** Selected plan (looked up in _plans by id). */
    val selectedPlan: StateFlow<PlanDisplayInfo?> = _selectedPlanId.combine(_plans) { id, list ->
        list.firstOrNull { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Seats held by the subscription being renewed. A renewal keeps
    // them even past today's limit, so its own seats must stay selectable —
    // hence also past the purchase ceiling.
    private var currentSeats = 0

    /** The running poll and the payment it resolves. */
    private var pollingJob: Job? = null
    private var pollingFor: String? = null
    private var moneyJob: Job? = null
    /** [cancelPayment] fired while a money call was in flight. */
    private var cancelledInFlight = false

    private var plansJob: Job? = null
    private var plansRetryJob: Job? = null

    /** Retry-after pause for status probes, copied into [RareCheck.retryAfterMs]
     *  after each rare check (0 until the server asks for one). */
    internal var statusRetryAfterMs = 0L

    private var lastPricedResponse: PlansResponse? = null
    // Expiry of the subscription reported by the latest PAID probe.
    internal var paidExpiresAt: String? = null

    /**
     * Cached plans are applied before the network load so the list is filled at once. The profile
     * is refetched only when a charge ban is alive at start.
     */
    init {
        val response = plansCache.get()
        if (response != null) {
            applyResponse(response, false)
        }
        if (refreshQuickPayAvailable()) {
            _profileRefresh.update { it + 1 }
        }
        setDebts(liveDebts())
        loadPlans()
        loadPaymentMethods()
    }

    /**
     * This matches the poll part of payBusy: a running poll blocks only until it is superseded.
     */
    private fun waitsForPoll(): Boolean = _polling.value && !_supersede.value

    fun confirmSheetOpen(open: Boolean) {
        // An unmatched close would otherwise push the count below zero and make the next open read
        // as zero sheets.
        confirmSheetsOpen = (confirmSheetsOpen + if (open) 1 else -1).coerceAtLeast(0)
    }

    private fun rememberAttempt(attemptId: String) {
        lastAttemptId = attemptId
        // If the trail write fails, the id lives only in lastAttemptId and is lost when this model
        // goes away.
        if (!trail.writeLastAttempt(attemptId)) {
            Log.w("PlansViewModel", "Last money attempt was not stored \u2014 known only while this model lives")
        }
    }

    /**
     * The in-memory id wins. After this model is recreated it is null, so the id stored in the
     * trail is used instead.
     */
    private fun lastAttempt(): String? = lastAttemptId ?: trail.readLastAttempt()

    fun successShown(paymentId: String) {
        trail.markShown(paymentId)
        // The payment is marked shown in the trail first, so the model drops it from the list and
        // the next debt, if any, becomes successDebt.
        setDebts(debts.filterNot { it.paymentId == paymentId })
    }

    fun knownPaidCard(paymentId: String): PaymentMethod? = trail.readPaidCard(paymentId)

    suspend fun askPaidCard(paymentId: String): PaymentMethod? =
        askPaidCardOf(paymentId, trail) { apiRepository.paymentStatus(it) }

    private fun setDebts(next: List<SuccessDebt>) {
        debts = next
        _successDebt.value = next.firstOrNull()
    }

    fun sayMoneyWord(word: MoneyWord) {
        // Oldest words drop first. With five queued, a sixth pushes the earliest one out.
        _moneyWords.update { (it + word).takeLast(5) }
    }

    fun moneyWordSaid(word: MoneyWord) {
        _moneyWords.update { list ->
            val index = list.indexOf(word)
            // Only the first equal word is removed, so a duplicate said twice stays once.
            if (index >= 0) list.filterIndexed { i, _ -> i != index } else list
        }
    }

    private fun dropMoneyWords() { _moneyWords.value = emptyList() }

    /**
     * Any one of the three sources is enough to hold a ban.
     */
    private fun chargeBanAlive(): Boolean =
        liveQuick() != null || liveSlotQuick() != null || markerBanAlive()

    private fun markerBanAlive(): Boolean = chargeMarker.banAlive()

    /** Updates quick-pay availability and its waiting notice; returns whether a charge ban is alive. */
    private fun refreshQuickPayAvailable(): Boolean {
        val banAlive = chargeBanAlive()
        _quickPayAvailable.value = !banAlive
        _quickWaitNotice.value = when {
            // An existing notice is kept while the quick charge is live. The default text is used
            // only when none is set yet.
            liveQuick() != null -> _quickWaitNotice.value
                ?: "\u0411\u0430\u043d\u043a \u0435\u0449\u0451 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442 \u043f\u0440\u043e\u0448\u043b\u0443\u044e \u043e\u043f\u043b\u0430\u0442\u0443. \u041d\u0435 \u043f\u043b\u0430\u0442\u0438\u0442\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u2014 \u0434\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u043f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u043b\u0438 \u043d\u043e\u0432\u043e\u0433\u043e \u0441\u0440\u043e\u043a\u0430 \u0432 \u043f\u0440\u043e\u0444\u0438\u043b\u0435."
            // The slot case always replaces the notice with its own fixed text.
            liveSlotQuick() != null ->
                "\u0416\u0434\u0451\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u043e\u043f\u043b\u0430\u0442\u0430 \u043c\u0435\u0441\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0439 \u2014 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0441\u043f\u043e\u0441\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0431\u0430\u043d\u043a\u0430. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u044c \u043c\u043e\u0436\u043d\u043e \u0447\u0435\u0440\u0435\u0437 \u0431\u0430\u043d\u043a."
            else -> null
        }
        // When only the marker ban holds, quick pay is off but the notice is cleared.
        return banAlive
    }

    /**
     * Setting this true frees the pay button while a poll keeps running. isPaymentInProgress still
     * reports it.
     */
    private fun setSupersede(live: Boolean) { _supersede.value = live }

    /**
     * A counter instead of a flag, because each bump is a new value and StateFlow emits it even
     * when the queue looks the same.
     */
    private fun onBankQueueChanged() {
        bankQueueChanged.update { it + 1 }
    }

    /** Applies the server-reported seat ceiling to every seat-picker state. */
    private fun applyDevicesMax(raw: Int?) {
        // A null keeps the last server ceiling already known.
        if (raw != null) serverDevicesMax = devicesCeilingOf(raw)
        _devicesMax.value = maxOf(serverDevicesMax, currentSeats)
        _minDevices.value = _minDevices.value.coerceAtMost(_devicesMax.value)
        apiRepository.devicesMaxSeen = _devicesMax.value
        // The lower bound is capped by the ceiling because coerceIn throws when min exceeds max. A
        // count in the gap between the server ceiling and the renewed seats is not allowed. It
        // drops to the server ceiling, or up to currentSeats when the minimum already exceeds the
        // server ceiling. Example: server 5, currentSeats 8, count 7 gives 5, or 8 if minDevices
        // is 6.
        _deviceCount.value = _deviceCount.value
            .coerceIn(_minDevices.value.coerceAtMost(_devicesMax.value), _devicesMax.value)
            .let { v -> if (seatsAllowed(v)) v else if (_minDevices.value > serverDevicesMax) currentSeats else serverDevicesMax }
    }

    /** Seats past the purchase ceiling are allowed only when they are the renewed sub's own seats. */
    private fun seatsAllowed(seats: Int) = seats <= serverDevicesMax || seats == currentSeats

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
        // No resume while a money call is running or a poll is already active.
        if (_moneyInFlight.value) return
        val stored = pendingChecks()
        if (stored.isEmpty() || pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            resumePollingIfNeeded(stored, this@PlansViewModel, onPaid, onError, System.currentTimeMillis())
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
            CheckPaymentRunner(stored, this@PlansViewModel, onPaid, onUnconfirmed, onError)(this)
        }
    }

    /**
     * Watches a pending payment with two concurrent watchers; returns once
     * both have finished.
     */
    suspend fun watchPendingPayment(onPaid: () -> Unit, onError: (MoneyWord) -> Unit) {
        // coroutineScope waits for both watchers. A failure in one cancels the other.
        coroutineScope {
            launch { watchPendingPaymentSlot(this@PlansViewModel, onPaid, onError) }
            launch { watchPendingBankQueue(this@PlansViewModel, onPaid, onError) }
        }
    }

    /** Keeps one watcher per queued payment, refreshed on every [bankQueueChanged] bump. Never returns. */
    internal suspend fun watchBankQueue(onPaid: () -> Unit, onError: (MoneyWord) -> Unit): Nothing =
        coroutineScope {
            val watchers = LinkedHashMap<String, Job>()
            // Collecting a StateFlow never completes, which is why this returns Nothing.
            // Cancelling the caller cancels every watcher launched here.
            bankQueueChanged.collect(BankQueueCollector<Unit>(this@PlansViewModel, watchers, this, onPaid, onError))
        }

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

    // Plans follow the PLAN_LAYOUT order; a layout entry without a priced plan is skipped.
    private fun mapPlans(response: PlansResponse): List<PlanDisplayInfo> {
        val fetchedPlans = response.plans ?: return emptyList()
        val nowMillis = System.currentTimeMillis()

        return PLAN_LAYOUT.mapNotNull { spec ->
            val discountedPlan = fetchedPlans.find { it.id == spec.id || it.plan == spec.id }
                ?: return@mapNotNull null
            // The rouble price wins over the generic price.
            val basePrice = discountedPlan.priceRub ?: discountedPlan.price
            if (basePrice == null) {
                return@mapNotNull null
            }
            val shouldApplyDiscount = discountedPlan.discountValidUntil.isDiscountAlive(nowMillis)
            // An expired discount shows as 0 percent with no discounted price, so only the base
            // price is displayed.
            val effectiveDiscountPercent = if (shouldApplyDiscount) discountedPlan.discountPercent else 0
            val effectiveDiscountedPrice = if (shouldApplyDiscount) discountedPlan.discountedPrice else null

            PlanDisplayInfo(
                id = spec.id,
                label = spec.label,
                days = spec.days,
                basePrice = basePrice,
                discountPercent = effectiveDiscountPercent,
                discountedPrice = effectiveDiscountedPrice
            )
        }
    }

    fun loadPaymentMethods() {
        viewModelScope.launch {
            try {
                val activeMethods = apiRepository.paymentMethods().methods.filter { it.isActive }
                _paymentMethods.value = activeMethods
                _paymentMethodsKnown.value = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("PlansViewModel", "Failed to load payment methods", error)
            }
        }
    }

    fun quickPay(onResult: (Result<Boolean>) -> Unit) {
        // A running charge or a bank confirmation still being polled blocks a new attempt; the tap
        // is ignored and onResult is not called.
        if (_moneyInFlight.value || waitsForPoll()) return
        // A true result here is treated as an earlier quick charge still unsettled, so the user is
        // moved to SBP instead of being charged again.
        if (refreshQuickPayAvailable()) {
            selectPaymentType(NewPaymentType.SBP)
            onResult(Result.failure(
                PaymentFailure(
                    "Прошлая оплата без перехода в банк ещё не подтверждена — не платите ещё раз. Если деньги списались, а срок в профиле не обновился за 10 минут — напишите в поддержку.",
                    outcomeUnknown = true
                )
            ))
            return
        }
        val planId = _selectedPlanId.value
        // With no method chosen, nothing is sent and onResult is never called.
        val method = _selectedPaymentMethod.value ?: return

        val deviceCount = _deviceCount.value

        // The marker is written before the request, so a charge whose answer
        // is lost still leaves a trace.
        val attemptedAtMs = System.currentTimeMillis()
        if (!chargeMarker.write(ChargeMarker(attemptedAtMs, planId, deviceCount, method.id))) {
            // Without a marker no charge is sent; fall back to SBP.
            selectPaymentType(NewPaymentType.SBP)
            onResult(Result.failure(
                PaymentFailure("Оплата без перехода в банк сейчас недоступна — выберите СБП.")
            ))
            return
        }
        _paidPurchase.value = null
        _methodNotice.value = null
        dropMoneyWords()
        rememberAttempt("quick-$attemptedAtMs")
        // The in-flight flag is raised only after the marker is stored, so a failed marker write
        // leaves it untouched.
        _moneyInFlight.value = true
        cancelledInFlight = false

        moneyJob = viewModelScope.launch {
            try {
                // An earlier charge that already went through counts as
                // success; nothing is charged again.
                if (paidQueuedBill()) {
                    // The marker is cleared only for this attempt's timestamp, so a marker written
                    // by a later attempt survives.
                    chargeMarker.clearIfAt(attemptedAtMs)
                    refreshQuickPayAvailable()
                    onResult(Result.success(true))
                    return@launch
                }
                val response = apiRepository.quickPay(planId, deviceCount, method.id)
                // Branch order matters: refunded is checked before paid, and
                // paid-but-not-activated before plain paid, so a charged response reaches the
                // narrowest case first.
                when {
                    response.refunded -> {
                        // Paid, but the subscription was already extended;
                        // the money is refunded.
                        chargeMarker.clearIfAt(attemptedAtMs)
                        _profileRefresh.update { it + 1 }
                        onResult(Result.failure(PaymentFailure(
                            serverWords(response.errorMessage, response.message)
                                ?: "Оплата прошла, но подписка уже продлена другим платежом — эти деньги вернутся автоматически.",
                            outcomeUnknown = true
                        )))
                    }

                    // The marker is deliberately kept here, and also in the bank-confirming and
                    // unknown branches, because money may have left the account.
                    response.paid && response.activated == false -> {
                        // Charged, not activated, and the server has already
                        // confirmed activation is not coming.
                        _quickPayAvailable.value = false
                        refuseQuickMethod(method.id)
                        _profileRefresh.update { it + 1 }
                        // 150_000 ms is a second profile read two and a half minutes later.
                        rereadProfileLater(150_000L)
                        onResult(Result.failure(PaymentFailure(
                            response.errorMessage?.takeIf { it.isNotBlank() }
                                ?: "Оплата прошла, но подписка не активирована. Обратитесь в поддержку.",
                            outcomeUnknown = true
                        )))
                    }

                    response.paid -> {
                        chargeMarker.clearIfAt(attemptedAtMs)
                        dropMoneyWords()
                        _paidPurchase.value = PaidPurchase(planId, deviceCount, response.subscription?.expiresAt)
                        trail.rememberPaidCard("quick-$attemptedAtMs", paidCardOf(method))
                        oweSuccess("quick-$attemptedAtMs", response.subscription?.expiresAt)
                        onResult(Result.success(true))
                    }

                    response.bankConfirming() -> {
                        // Confirmation on the bank's schedule: wait it out here
                        // instead of inviting a second tap.
                        val paymentId = response.paymentId.orEmpty()
                        rememberAttempt(paymentId)
                        trail.rememberPaidCard(paymentId, paidCardOf(method))
                        val words = response.errorMessage?.takeIf { it.isNotBlank() }
                            ?: "Банк ещё подтверждает платёж. Не платите повторно — если деньги спишутся, подписка продлится сама."
                        holdQuickPending(paymentId, planId, deviceCount, attemptedAtMs, words)
                        // onResult fires now and again when polling ends, so callers must accept
                        // more than one result per tap.
                        onResult(Result.failure(PaymentFailure(words, outcomeUnknown = true)))
                        startPollJob(paymentId) { outcome ->
                            deliverQuickOutcome(outcome, paymentId, onResult)
                        }
                    }

                    isNamedDecline(response.error) -> {
                        // A straight refusal: nothing was charged, the marker
                        // has nothing to recover from.
                        chargeMarker.clearIfAt(attemptedAtMs)
                        val gone = methodGoneNotice(response, method)
                        if (gone != null) {
                            forgetMethod(method.id, gone)
                            onResult(Result.failure(PaymentFailure(gone)))
                        } else {
                            onResult(Result.failure(
                                PaymentFailure(response.errorMessage ?: "Не удалось списать средства")
                            ))
                        }
                    }

                    else -> {
                        // Answer not understood: a charge may already exist and
                        // the server has not confirmed it — read as charged.
                        onResult(Result.failure(unknownChargeOutcome()))
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so the catch below does not turn cancellation into a payment failure;
                // the finally block still releases the in-flight flag.
                throw e
            } catch (e: Exception) {
                // Only an error proving the request never reached the server clears the marker and
                // offers a retry.
                if (ServerRefusal.moneyNotSent(e)) {
                    chargeMarker.clearIfAt(attemptedAtMs)
                    refreshQuickPayAvailable()
                    NetworkErrorSignal.raise()
                    onResult(Result.failure(PaymentFailure("Нет связи с интернетом")))
                } else {
                    val refusal = ServerRefusal.chargeRefusal(e)
                    val refusalCode = ServerRefusal.refusalCode(e)
                    // The marker is cleared only on an explicit server refusal; any other error
                    // keeps it and is reported as an unknown charge outcome.
                    if (refusal != null) {
                        chargeMarker.clearIfAt(attemptedAtMs)
                    }
                    val failure = when {
                        refusal == null -> unknownChargeOutcome()
                        refusalCode == "payment_method_not_found" -> methodNotFound(method)
                        refusalCode == "sbp_not_supported_for_quick_pay" -> {
                            refuseQuickMethod(method.id)
                            PaymentFailure(refusal)
                        }
                        else -> PaymentFailure(refusal)
                    }
                    onResult(Result.failure(failure))
                }
            } finally {
                // Released on every path, including cancellation; a bank confirmation that is
                // still being polled stays blocked through waitsForPoll instead.
                _moneyInFlight.value = false
            }
        }
    }

    /** Notice for a saved method the bank no longer accepts, or null if the response is not about that. */
    private fun methodGoneNotice(response: QuickPayResponse, method: PaymentMethod): String? {
        val reason = response.error?.trim()?.lowercase()
        // A null or blank error passes only when methodDeactivated is set, and then gets the
        // generic text.
        if (!response.methodDeactivated && reason !in METHOD_GONE_REASONS) return null
        val label = paymentMethodLabel(method)
        return when (reason) {
            "permission_revoked" ->
                "Вы отвязали «$label» в банке — мы тоже убрали этот способ из сохранённых. " +
                    "Деньги не списаны. Выберите, как оплатить."
            "card_expired" ->
                "Срок действия «$label» истёк — мы убрали этот способ из сохранённых. " +
                    "Деньги не списаны. Выберите, как оплатить."
            else ->
                "Банк больше не принимает «$label» — мы убрали этот способ из сохранённых. " +
                    "Деньги не списаны. Выберите, как оплатить."
        }
    }

    /** Drops a dead quick method, shows the notice and reloads the profile and the saved methods. */
    private fun forgetMethod(methodId: Int, notice: String) {
        // This also switches the selection to SBP, before the notice appears and the reload
        // starts.
        refuseQuickMethod(methodId)
        _methodNotice.value = notice
        _profileRefresh.update { it + 1 }
        loadPaymentMethods()
    }

    /** The method is no longer among the saved ones: forget it and report the failure. */
    private fun methodNotFound(method: PaymentMethod): PaymentFailure {
        val notice = "«${paymentMethodLabel(method)}» больше нет в сохранённых. " +
            "Деньги не списаны. Выберите, как оплатить."
        // shownInSheet is true because forgetMethod has already put the same text into the method
        // notice.
        forgetMethod(method.id, notice)
        return PaymentFailure(notice, shownInSheet = true)
    }

    /** Marks the quick method as refused and falls back to SBP. */
    private fun refuseQuickMethod(methodId: Int) {
        // Adding an id that is already refused leaves the set unchanged.
        _quickRefused.update { it + methodId }
        selectPaymentType(NewPaymentType.SBP)
    }

    /** The charge result is unknown: disable quick pay, fall back to SBP and re-read the profile later. */
    private fun unknownChargeOutcome(): PaymentFailure {
        // This turns off quick pay for every method, not just the one that was charged.
        _quickPayAvailable.value = false
        selectPaymentType(NewPaymentType.SBP)
        // 30000 ms is 30 s. The reload is launched in viewModelScope, so it is dropped if the view
        // model is cleared first.
        rereadProfileLater(30000L)
        return PaymentFailure(
            "Не удалось подтвердить оплату. Не платите ещё раз. Если деньги списались, а срок в профиле не обновился за 10 минут — напишите в поддержку.",
            outcomeUnknown = true
        )
    }

    /** Holds a quick payment that the bank is still confirming and stores it as pending. */
    private fun holdQuickPending(paymentId: String, planId: String, devices: Int, atMs: Long, words: String) {
        _quickPayAvailable.value = false
        _quickWaitNotice.value = words
        selectPaymentType(NewPaymentType.SBP)
        // A failed write is only logged. Quick pay is already off and SBP is already selected.
        if (!trail.writeQuickPending(PendingBankPayment(paymentId, planId, devices, atMs, true))) {
            Log.w("PlansViewModel", "Pending quick payment was not stored — the ban holds by the charge marker only")
        }
    }

    /** Passes the polled outcome of a quick payment to [onResult]; with a confirmation sheet open the text also goes to the method notice. */
    private fun deliverQuickOutcome(
        outcome: PollOutcome,
        paymentId: String,
        onResult: (Result<Boolean>) -> Unit
    ) {
        // Read once before the branches, so the notice and the shownInSheet flag agree for this
        // delivery.
        val inSheet = confirmSheetsOpen > 0
        when (outcome) {
            is PollOutcome.Paid -> onResult(Result.success(true))
            is PollOutcome.Terminal -> {
                // Only a refund is sticky. A cancel is not, so a later attempt can replace its
                // text.
                val refunded = outcome.status == "refunded"
                val words = if (refunded) {
                    outcome.words
                        ?: "Эта оплата пришла, когда подписка уже была продлена другим платежом. Деньги вернутся на тот же способ оплаты автоматически."
                } else {
                    canceledText(paymentId, quick = true)
                }
                // Without an open sheet the text reaches the user only through onResult, so
                // shownInSheet stays false.
                if (inSheet) _methodNotice.value = words
                onResult(Result.failure(PaymentFailure(words, shownInSheet = inSheet, lingers = refunded)))
            }
            PollOutcome.Pending -> {
                val words = pendingText("Оплата обрабатывается...", paymentId, quick = true)
                onResult(Result.failure(PaymentFailure(words, shownInSheet = inSheet, lingers = true)))
            }
        }
    }

    private fun rereadProfileLater(afterMs: Long) {
        viewModelScope.launch {
            delay(afterMs)
            _profileRefresh.update { it + 1 }
        }
    }

    /** Whether this payment belongs to an attempt other than the last one. */
    private fun isPrevious(paymentId: String): Boolean {
        val last = lastAttempt()
        // With no recorded attempt, no payment counts as earlier.
        return last != null && last != paymentId
    }

    /** Picks the outcome text: the plain one, or the one about an earlier quick or bank payment. */
    private fun outcomeWords(
        paymentId: String,
        quick: Boolean,
        plain: String,
        oldQuick: String,
        oldBank: String
    ): String = when {
        // A quick payment ignores the charge ban. Only a different last attempt makes it
        // "earlier".
        quick && isPrevious(paymentId) -> oldQuick
        // For a bank payment a live charge ban also counts as an earlier attempt.
        !quick && (isPrevious(paymentId) || chargeBanAlive()) -> oldBank
        else -> plain
    }

    private fun canceledText(paymentId: String, quick: Boolean): String = outcomeWords(
        paymentId, quick,
        plain = "Платёж отменён",
        oldQuick = "Прошлая оплата без перехода в банк отменена",
        oldBank = "Прошлый платёж через банк отменён"
    )

    private fun canceledText(pending: PendingCheck): String =
        canceledText(pending.paymentId, pending.quick)

    /**
     * A refund always gets a word, marked true. Only a cancel of an earlier bank payment returns
     * null.
     */
    internal fun terminalWord(pending: PendingCheck, outcome: PollOutcome.Terminal): MoneyWord? =
        if (outcome.status == "refunded") MoneyWord(
            outcome.words
                ?: "Эта оплата пришла, когда подписка уже была продлена другим платежом. Деньги вернутся на тот же способ оплаты автоматически.",
            true
        )
        // A canceled earlier bank payment gets no word.
        else if (pending.quick || !isPrevious(pending.paymentId)) MoneyWord(canceledText(pending))
        else null

    /**
     * Uses the same earlier-attempt rules as canceledText, with "not yet confirmed" wording.
     */
    internal fun pendingText(plain: String, paymentId: String, quick: Boolean): String = outcomeWords(
        paymentId, quick,
        plain = plain,
        oldQuick = "Прошлая оплата без перехода в банк ещё не подтверждена",
        oldBank = "Прошлый платёж через банк ещё не подтверждён"
    )

    /** A not-yet-paid response the bank is still confirming under a known payment id. */
    private fun QuickPayResponse.bankConfirming(): Boolean =
        !paid && error?.trim()?.lowercase() == "pending" && !paymentId.isNullOrBlank()

    /** Whether the error is one of the known decline reasons. */
    private fun isNamedDecline(error: String?): Boolean =
        error != null && YOOKASSA_DECLINE_REASONS.contains(error.trim().lowercase())

    fun createPayment(onResult: (Result<String>) -> Unit) {
        // A blocked tap returns without ever calling onResult, so callers get no result for it.
        if (_moneyInFlight.value || waitsForPoll()) return

        val planId = _selectedPlanId.value
        val devices = _deviceCount.value
        val paymentType = _selectedPaymentType.value
        // A change of plan, device count or payment type gives a different key, so a cached intent
        // for another purchase never matches.
        val intentKey = "$planId:$devices:${paymentType.apiValue}"
        // Outcomes and notices from a previous attempt are cleared before the new one starts.
        _paidPurchase.value = null
        _methodNotice.value = null
        dropMoneyWords()

        // An attempt reference before anything irreversible.
        rememberAttempt("bank-${System.currentTimeMillis()}")

        // The flag is set before launch and cleared in the finally block on every exit, including
        // cancellation, so the gate always reopens.
        _moneyInFlight.value = true
        // Reset for each attempt so a cancel from an earlier attempt cannot suppress this one's
        // poll.
        cancelledInFlight = false
        // Runs in the view model's scope, not the caller's; [onResult] reports the outcome.
        moneyJob = viewModelScope.launch {
            try {
                // A stored intent describes ONE purchase — re-using it after the
                // user reconsiders could settle a different plan's bill for the
                // wrong number of devices. Intents older than a day are not reused.
                val cached = cachedIntent()?.takeIf {
                    // 86_400_000 ms is 24 hours; an intent created 25 hours ago is ignored even
                    // when its key matches.
                    it.key == intentKey && System.currentTimeMillis() - it.createdAtMs < 86_400_000L
                }

                // Money the server already holds is settled before anything else.
                if (paidQueuedBill(cached?.paymentId)) {
                    // "PAID" is a fixed marker string; callers must tell it apart from a
                    // confirmation URL.
                    onResult(Result.success("PAID"))
                    return@launch
                }

                if (cached != null) {
                    // Re-entering the purchase shows the payment already in
                    // progress — but only if the server confirms it is still live.
                    rememberAttempt(cached.paymentId)
                    when (probePayment(cached.paymentId)) {
                        is PollOutcome.Paid -> {
                            settlePaid(cached.paymentId)
                            onResult(Result.success("PAID"))
                            return@launch
                        }
                        PollOutcome.Pending -> {
                            // Kept in saved state so the pending bill id survives process
                            // recreation.
                            savedStateHandle["pending_payment_id"] = cached.paymentId
                            onResult(Result.success(cached.confirmationUrl))
                            pollUnlessCancelled(cached.paymentId, onResult)
                            return@launch
                        }
                        // A finished bill is forgotten and a new one is created below.
                        is PollOutcome.Terminal -> { clearIntent(); savedStateHandle["pending_payment_id"] = null; forgetPending(cached.paymentId) }
                        // The check gave no answer.
                        null -> {
                            // No new bill is created while the old bill's state is unknown; the
                            // user retries instead.
                            onResult(Result.failure(PaymentFailure(
                                "Не удалось проверить платёж. Попробуйте ещё раз."
                            )))
                            return@launch
                        }
                    }
                }

                val paymentResponse = apiRepository.createPayment(
                    planId,
                    devices,
                    paymentType.apiValue
                )
                val confirmationUrl = paymentResponse.confirmationUrl
                val paymentId = paymentResponse.paymentId

                // Both values are required; if either is missing, nothing is stored and the
                // attempt fails.
                if (confirmationUrl != null && paymentId != null) {
                    // The bill id of the created payment identifies this attempt from now on.
                    rememberAttempt(paymentId)
                    savedStateHandle["pending_payment_id"] = paymentId
                    storeIntent(intentKey, paymentId, confirmationUrl)

                    // One queue entry per bank bill.
                    val record = PendingBankPayment(paymentId, planId, devices, System.currentTimeMillis())
                    // A failed write is logged: the next launch will not check this payment.
                    if (!trail.writeBankQueue(queueWith(liveBankQueue(), record) { it.paymentId })) {
                        Log.w("PlansViewModel", "Pending bank payment was not stored — the next launch will not check it")
                    }
                    onBankQueueChanged()

                    // onResult can fire twice: first with the confirmation URL, then again when
                    // the poll started below reports its outcome.
                    onResult(Result.success(confirmationUrl))
                    pollUnlessCancelled(paymentId, onResult)
                } else {
                    onResult(Result.failure(PaymentFailure("Не удалось создать платёж")))
                }
            } catch (e: CancellationException) {
                // Cancel is a normal exit, not an error — rethrow so the scope
                // finishes cleanly.
                throw e
            } catch (e: Exception) {
                // The request never reached the bank, so this is reported as a plain network
                // error.
                if (ServerRefusal.moneyNotSent(e)) {
                    NetworkErrorSignal.raise()
                    onResult(Result.failure(
                        PaymentFailure("Нет связи с интернетом")
                    ))
                } else {
                    onResult(Result.failure(PaymentFailure(ServerRefusal.humanReason(e))))
                }
            } finally {
                _moneyInFlight.value = false
            }
        }
    }

    /** Reports a poll outcome of a created payment to its caller. */
    private fun deliverCreateOutcome(outcome: PollOutcome, onResult: (Result<String>) -> Unit) = when (outcome) {
        is PollOutcome.Paid -> onResult(Result.success("PAID"))
        is PollOutcome.Terminal -> onResult(Result.failure(when (outcome.status) {
            // A refunded bill: the money comes back on its own.
            "refunded" -> PaymentFailure(
                outcome.words ?: "Эта оплата пришла, когда подписка уже была продлена другим платежом. Деньги вернутся на тот же способ оплаты автоматически.",
                lingers = true
            )
            else -> PaymentFailure("Платёж отменён")
        }))
        // A bill still pending when polling ends is reported as retryable, not as cancelled.
        PollOutcome.Pending -> onResult(Result.failure(PaymentFailure(
            "Оплата обрабатывается. Если деньги списаны — подписка активируется автоматически.",
            lingers = true
        )))
    }

    /** Watches the created bill unless the user cancelled while it was being created. */
    private fun pollUnlessCancelled(paymentId: String, onResult: (Result<String>) -> Unit) {
        if (cancelledInFlight) return
        startPollJob(paymentId) {
            deliverCreateOutcome(it, onResult)
        }
    }

    private fun startPollJob(paymentId: String, onOutcome: (PollOutcome) -> Unit) {
        // Cancelling first keeps a single poll loop running, so two loops never probe or settle
        // the same payment.
        pollingJob?.cancel()
        holdPolling(paymentId)
        pollingJob = viewModelScope.launch {
            pollLoop(paymentId, onOutcome = onOutcome)
        }
    }

    /**
     * Polls the payment until it is paid, reaches a terminal state, or the
     * 180 s wait runs out; a pending (or unknown) result releases the poll
     * hold and asks the user to check the payment.
     */
    internal suspend fun pollLoop(
        paymentId: String,
        retryAfterMs: Long = 0L,
        onOutcome: (PollOutcome) -> Unit,
    ) {
        val known = purchaseOf(paymentId)
        // Cleared when the wait is abandoned, which stops the walk.
        var waiting = true
        try {
            val walk = viewModelScope.startRequestBoundingOnlyTheWait(
                180_000L,
                { pollWalk(paymentId, retryAfterMs, known) { waiting } },
                { waiting = false },
            )
            // When the wait was already abandoned, the walk is not awaited and the null result is
            // handled like Pending.
            val outcome = if (waiting) walk.await() else null
            when (outcome) {
                is PollOutcome.Paid -> onOutcome(outcome)
                is PollOutcome.Terminal -> {
                    clearPaymentState(paymentId)
                    onOutcome(outcome)
                }
                PollOutcome.Pending, null -> {
                    releasePolling(paymentId)
                    _showCheckPayment.value = true
                    onOutcome(PollOutcome.Pending)
                }
            }
        } finally {
            // Also runs on cancellation or an exception, so the walk stops at its next check
            // instead of probing on its own.
            waiting = false
        }
    }

    // Probes the payment at least every 3 s (longer when the server asks for a
    // backoff) until a paid/terminal result, the 180 s budget is spent, or
    // `waiting` turns false.
    private suspend fun pollWalk(
        paymentId: String,
        retryAfterMs: Long,
        known: PaidPurchase?,
        waiting: () -> Boolean,
    ): PollOutcome? {
        var retryAfter = retryAfterMs
        var elapsedMs = 0L
        while (true) {
            if (!waiting()) return null
            // Never faster than 3 s: a backoff of 0 gives 3000 ms, and a backoff of 5000 gives
            // 5000 ms.
            val wait = maxOf(3000L, retryAfter)
            // Stops before sleeping past the budget; at a steady 3 s this allows 60 probes.
            if (elapsedMs + wait > 180_000L) return null
            delay(wait)
            elapsedMs += wait
            // Checked again because the wait may have been abandoned during the delay.
            if (!waiting()) return null
            val outcome = probePayment(paymentId)
            // A failed probe leaves its backoff here, and a successful one leaves 0.
            retryAfter = statusRetryAfterMs
            when (outcome) {
                is PollOutcome.Paid -> {
                    settlePaid(paymentId, known)
                    return outcome
                }
                is PollOutcome.Terminal -> return outcome
                // A pending status or a failed request keeps the walk going.
                PollOutcome.Pending, null -> Unit
            }
        }
    }

    /**
     * Probes the three newest queued bills (other than [skip]) and settles the
     * first one found paid. Only runs while a supersede is in effect.
     */
    private suspend fun paidQueuedBill(skip: String? = null): Boolean {
        if (!_supersede.value) return false
        val peers = bankPendingChecks()
            .filter { it.paymentId != skip }
            .takeLast(3)
        for (check in peers) {
            if (probePayment(check.paymentId) is PollOutcome.Paid) {
                settlePaid(check.paymentId, check.purchase)
                return true
            }
        }
        return false
    }

    /**
     * Fetches one payment's status. Returns null when the request fails, in
     * which case [statusRetryAfterMs] carries the backoff for the next probe.
     */
    internal suspend fun probePayment(paymentId: String): PollOutcome? {
        try {
            val response = apiRepository.paymentStatus(paymentId)
            // Any response that arrives clears the previous backoff, even if it is not paid.
            statusRetryAfterMs = 0L
            if (response.paid) {
                paidExpiresAt = response.subscription?.expiresAt
            }
            val outcome = paymentOutcome(response)
            if (outcome is PollOutcome.Paid) {
                trail.rememberPaidCard(paymentId, response)
            }
            return outcome
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged or turned into a null result.
            throw e
        } catch (e: Exception) {
            Log.w("PlansViewModel", "Payment status probe failed", e)
            statusRetryAfterMs = retryAfterMs(e)
            return null
        }
    }

    private fun retryAfterMs(e: Exception): Long {
        val http = e as? HttpException ?: return 0L
        val seconds = http.response()?.headers()?.get("Retry-After")
            ?.trim()
            ?.toLongOrNull()
            ?: return 0L
        // Retry-After is read only as whole seconds and clamped to six hours; "120" gives 120000
        // ms, "-5" gives 0, and a date value or missing header gives 0.
        return seconds.coerceIn(0L, 6L * 60L * 60L) * 1000L
    }

    private fun cachedIntent(): PaymentIntent? {
        val key = savedStateHandle.get<String>(STATE_PAYMENT_INTENT_KEY) ?: return null
        val paymentId = savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) ?: return null
        val url = savedStateHandle.get<String>(STATE_PAYMENT_INTENT_CONFIRMATION_URL) ?: return null
        // All four values must be present; a partial set yields no intent.
        val createdAt = savedStateHandle.get<Long>(STATE_PAYMENT_INTENT_CREATED_AT_MS) ?: return null
        return PaymentIntent(key, paymentId, url, createdAt)
    }

    private fun storeIntent(key: String, paymentId: String, confirmationUrl: String) {
        savedStateHandle[STATE_PAYMENT_INTENT_KEY] = key
        savedStateHandle[STATE_PAYMENT_INTENT_PAYMENT_ID] = paymentId
        savedStateHandle[STATE_PAYMENT_INTENT_CONFIRMATION_URL] = confirmationUrl
        // The creation time is the device clock at storage, which later ages the saved pending
        // payment.
        savedStateHandle[STATE_PAYMENT_INTENT_CREATED_AT_MS] = System.currentTimeMillis()
    }

    private fun clearIntent() {
        savedStateHandle[STATE_PAYMENT_INTENT_KEY] = null
        savedStateHandle[STATE_PAYMENT_INTENT_PAYMENT_ID] = null
        savedStateHandle[STATE_PAYMENT_INTENT_CONFIRMATION_URL] = null
        savedStateHandle[STATE_PAYMENT_INTENT_CREATED_AT_MS] = null
    }

    /** The receipt of the confirmed purchase; null when nothing is paid or its plan is unknown. */
    fun paidReceipt(): PaidReceipt? {
        val paid = _paidPurchase.value ?: return null
        val plan = _plans.value.find { it.id == paid.planId } ?: return null
        val amount = priceOf(plan, paid.devices)
        return PaidReceipt(plan.label, paid.devices, amount, plan.days, paid.serverExpiresAt)
    }

    internal fun settlePaid(paymentId: String, known: PaidPurchase? = null) {
        dropMoneyWords()
        // The intent or the pending records stamp the purchase; otherwise use the known one.
        if (!rememberPaidFromIntent(paymentId) && known != null) {
            _paidPurchase.value = known
        }
        oweSuccess(paymentId, paidExpiresAt)
        // Clearing must come after the purchase is stamped, because it removes the intent and the
        // pending records that purchaseOf reads.
        clearPaymentState(paymentId)
    }

    private fun oweSuccess(paymentId: String, serverExpiresAt: String?) {
        // Settling the same payment twice, or after its receipt was shown, owes no second receipt.
        if (debts.any { it.paymentId == paymentId }) return
        if (paymentId in trail.readShown()) return
        val receipt = paidReceipt() ?: return  // plans not loaded
        val debt = SuccessDebt(
            paymentId = paymentId,
            atMs = System.currentTimeMillis(),
            planLabel = receipt.planLabel,
            devices = receipt.devices,
            amount = receipt.amount,
            days = receipt.days,
            serverExpiresAt = receipt.serverExpiresAt ?: serverExpiresAt
        )
        // Only the five newest debts are kept; a sixth pushes out the oldest.
        val next = (debts + debt).takeLast(5)
        // A debt that could not be stored is only kept in memory, so log it.
        if (!trail.writeDebts(next)) {
            Log.w(
                "PlansViewModel",
                "Success debt was not stored — shown only while this model lives"
            )
        }
        setDebts(next)
    }

    /**
     * The stored debts younger than a day and not yet shown; the stored list is
     * rewritten when any were dropped.
     */
    private fun liveDebts(): List<SuccessDebt> {
        val all = trail.readDebts()
        val shown = trail.readShown()
        val now = System.currentTimeMillis()
        // A debt exactly one day old is dropped, as is one already shown.
        val live = all.filter {
            now - it.atMs < DAY_MS && it.paymentId !in shown
        }
        // The store is written only when something was dropped.
        if (live.size != all.size) trail.writeDebts(live)
        return live
    }

    /** All unverified payments to revisit: the quick one first, then the bank ones. */
    internal fun pendingChecks(): List<PendingCheck> =
        listOfNotNull(quickPendingCheck()) + bankPendingChecks()

    /** The live quick pending payment as a check. */
    internal fun quickPendingCheck(): PendingCheck? {
        val quick = liveQuick() ?: return null
        return PendingCheck(
            quick.paymentId,
            quick.atMs,
            PaidPurchase(quick.planId, quick.devices),
            quick = true,
        )
    }

    internal fun bankPendingChecks(): List<PendingCheck> {
        val fromQueue = liveBankQueue().map {
            PendingCheck(it.paymentId, it.atMs, PaidPurchase(it.planId, it.devices))
        }
        // The saved pending payment joins unless the queue already has it.
        val saved = savedBankCheck()
        // On a duplicate id the queue entry wins, since it carries the plan and devices from its
        // own record.
        return if (saved == null || fromQueue.any { it.paymentId == saved.paymentId }) {
            fromQueue
        } else {
            fromQueue + saved
        }
    }

    /**
     * The saved-handle pending payment, if any, as a standalone check. It is
     * dropped once its intent is older than six hours.
     */
    private fun savedBankCheck(): PendingCheck? {
        val id = savedStateHandle.get<String>(STATE_PENDING_PAYMENT_ID) ?: return null
        // The intent's time applies only when the intent is for this payment.
        val candidate = (savedStateHandle.get<Long>(STATE_PAYMENT_INTENT_CREATED_AT_MS)).takeIf {
            savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) == id
        }
        // A saved id without a matching intent time is never dropped by age, and its check is
        // never old.
        if (candidate != null && System.currentTimeMillis() - candidate >= DROP_AFTER_MS) {
            savedStateHandle[STATE_PENDING_PAYMENT_ID] = null
            return null
        }
        val atMs = candidate
        return PendingCheck(id, atMs, intentPurchase(id))
    }

    /** The bank queue without entries older than six hours, saved back when any dropped. */
    private fun liveBankQueue(): List<PendingBankPayment> {
        val all = trail.readBankQueue()
        val now = System.currentTimeMillis()
        // An entry exactly six hours old is dropped.
        val live = all.filter { now - it.atMs < DROP_AFTER_MS }
        if (live.size != all.size) trail.writeBankQueue(live)
        return live
    }

    /** The still-live quick pending entry; an expired one is cleared. */
    private fun liveQuick(): PendingBankPayment? =
        liveQuickClear(trail.readQuickPending(), trail::clearQuickPending)

    /** The still-live slot quick entry. */
    private fun liveSlotQuick(): PendingSeatPayment? {
        val s = trail.readQuickSlotPending() ?: return null
        return if (System.currentTimeMillis() - s.atMs >= DROP_AFTER_MS) null else s
    }

    private fun liveQuickClear(live: PendingBankPayment?, clear: () -> Unit): PendingBankPayment? {
        if (live == null) return null
        if (System.currentTimeMillis() - live.atMs >= DROP_AFTER_MS) {
            clear(); return null
        }
        return live
    }

    /** Drops a resolved payment from the bank queue and from the quick pending slot. */
    private fun forgetPending(paymentId: String) {
        val queue = trail.readBankQueue()
        if (queue.any { it.paymentId == paymentId }) {
            trail.writeBankQueue(queue.filterNot { it.paymentId == paymentId })
        }
        // Clear the quick pending payment too when it is this one.
        trail.readQuickPending()?.takeIf { it.paymentId == paymentId }?.let {
            trail.clearQuickPending()
            // The entry is read before clearing so its time can still be passed to the charge
            // marker.
            chargeMarker.clearIfAt(it.atMs)
            refreshQuickPayAvailable()
        }
    }

    /** Stamps the purchase known for this payment as paid; false when none is known. */
    private fun rememberPaidFromIntent(paymentId: String): Boolean {
        val purchase = purchaseOf(paymentId) ?: return false
        _paidPurchase.value = purchase
        return true
    }

    /** The tariff a known payment bought (its intent, else the quick pending entry and the queue). */
    private fun purchaseOf(paymentId: String): PaidPurchase? {
        // When the intent matches, its key alone decides, so a malformed key yields null without
        // consulting the quick entry or the queue.
        if (savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) == paymentId) {
            return intentPurchase(paymentId)
        }
        val live = listOfNotNull(trail.readQuickPending()) + trail.readBankQueue()
        // The quick entry comes first, so it wins when it and a queue entry share an id.
        val record = live.firstOrNull { it.paymentId == paymentId } ?: return null
        return PaidPurchase(record.planId, record.devices)
    }

    private fun intentPurchase(paymentId: String): PaidPurchase? {
        if (savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) != paymentId) return null
        val key = savedStateHandle.get<String>(STATE_PAYMENT_INTENT_KEY) ?: return null
        // The key is read as "planId:devices", so "pro:3" gives plan "pro" with 3 devices; further
        // parts are ignored.
        val parts = key.split(":")
        if (parts.size < 2) return null
        val planId = parts[0].takeIf { it.isNotBlank() } ?: return null
        val devices = parts[1].toIntOrNull() ?: return null
        return PaidPurchase(planId, devices)
    }

    /**
     * Clears the saved pending id and intent when they belong to this payment,
     * forgets its pending records and releases its polling.
     */
    internal fun clearPaymentState(paymentId: String) {
        // Read before the saved id is cleared, since the result is still needed below.
        val isCurrent = savedStateHandle.get<String>(STATE_PENDING_PAYMENT_ID) == paymentId
        if (isCurrent) {
            savedStateHandle[STATE_PENDING_PAYMENT_ID] = null
        }
        if (savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) == paymentId) {
            clearIntent()
        }
        forgetPending(paymentId)
        releasePolling(paymentId)
        // Hide the check screen when its own payment settled or nothing is left to check.
        if (isCurrent || pendingChecks().isEmpty()) {
            _showCheckPayment.value = false
        }
        onBankQueueChanged()
    }

    /** The device multiplier: 1 for one device, rising linearly to 3 for ten. */
    fun deviceMultiplier(n: Int): Double =
        (n - 1) * 2.0 / 9.0 + 1.0
    companion object {
        // Rare-check intervals, indexed by ladder position; the last one repeats.
        private val RARE_CHECK_STEPS_MS: LongArray =
            longArrayOf(3 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000,10 * 60 * 1000, 10 * 60 * 1000)
        private const val STATE_PENDING_PAYMENT_ID = "pending_payment_id"
        private const val STATE_PAYMENT_INTENT_KEY = "payment_intent_key"
        private const val STATE_PAYMENT_INTENT_PAYMENT_ID = "payment_intent_payment_id"
        private const val STATE_PAYMENT_INTENT_CONFIRMATION_URL = "payment_intent_confirmation_url"
        private const val STATE_PAYMENT_INTENT_CREATED_AT_MS = "payment_intent_created_at_ms"
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        // Pending payments older than six hours are dropped.
        private const val DROP_AFTER_MS = 6L * 60L * 60L * 1000L
        // A pending payment counts as old after ten minutes.
        private const val CHECK_AFTER_MS = 10L * 60L * 1000L
    }
}
