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

@HiltViewModel
class PlansViewModel @Inject constructor(
    internal val apiRepository: ApiRepository,
    private val savedStateHandle: SavedStateHandle,
    private val plansCache: PlansCache,
    private val chargeMarker: ChargeMarkerStore,
    internal val trail: PaymentTrailStore
) : ViewModel() {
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

    /**
     * This matches the poll part of payBusy: a running poll blocks only until it is superseded.
     */
    private fun waitsForPoll(): Boolean = _polling.value && !_supersede.value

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

    fun confirmSheetOpen(open: Boolean) {
        // An unmatched close would otherwise push the count below zero and make the next open read
        // as zero sheets.
        confirmSheetsOpen = (confirmSheetsOpen + if (open) 1 else -1).coerceAtLeast(0)
    }

    private val _quickRefused = MutableStateFlow<Set<Int>>(emptySet())
    val quickRefused = _quickRefused.asStateFlow()

    internal class RareCheck {
        var attempts = 0
        var forId: String? = null
        var retryAfterMs = 0L
    }
    internal val rareQuick = RareCheck()
    /**
     * rareQuick is one shared record. rareBank holds one record per string key.
     */
    internal val rareBank = mutableMapOf<String, RareCheck>()

    /** Bumped whenever the bank retry queue changes. */
    private val bankQueueChanged = MutableStateFlow(0)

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

    /** Success debts still to show; the first one is exposed as [successDebt]. */
    private var debts = emptyList<SuccessDebt>()
    private val _successDebt = MutableStateFlow<SuccessDebt?>(null)
    val successDebt = _successDebt.asStateFlow()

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

    // Words to show once on the money surface; only the last five are kept.
    private val _moneyWords = MutableStateFlow<List<MoneyWord>>(emptyList())
    val moneyWords = _moneyWords.asStateFlow()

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
}
