/*
 * Runs the screen for buying extra device seats, which offers two ways to pay: a charge on a saved
 * method without leaving the app, and a bank payment opened by URL and then polled for its status.
 * A saved-method charge writes a charge marker first. While that marker, a live quick pending
 * payment or a fresh trail pending entry exists, the quick route is banned. The current bank
 * payment is kept in SavedStateHandle, and every open bank bill is kept in the trail's slot bank
 * queue, so resumePollingIfNeeded can check them again. Results leave through StateFlows, and
 * one-off messages go to notice while the screen is shown and to moneyWord otherwise.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import ru.valvotra.vpn.data.model.PaymentMethod
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.valvotra.vpn.data.model.QuickPayResponse
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.ChargeMarker
import ru.valvotra.vpn.data.repository.ChargeMarkerStore
import ru.valvotra.vpn.data.repository.MemoryChargeMarkerStore
import ru.valvotra.vpn.data.repository.MemoryPaymentTrailStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PendingSeatPayment
import ru.valvotra.vpn.data.repository.banAlive
import ru.valvotra.vpn.data.repository.queueWith
import ru.valvotra.vpn.ui.compose.components.NetworkErrorSignal
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.paymentMethodLabel

// Текст баннера защиты от двойного списания: прошлая оплата ещё не подтверждена,
// повторно платить нельзя.
const val SLOT_BAN_NOTICE =
    "Прошлая оплата ещё не подтверждена. Сохранённые способы вернутся после " +
        "ответа банка — не платите повторно."

/**
 * Способы быстрой оплаты слота: каталог минус отказавшие в этой сессии.
 * Пусто, если быстрая оплата не предложена, запрещена или выключена.
 */
fun slotQuickMethods(quote: QuoteState, quick: SlotQuick, methods: List<PaymentMethod>): List<PaymentMethod> {
    // Quick pay must be offered by a loaded quote and be neither banned nor off, or nothing is
    // listed. Example: refused = {7} with methods 5 and 7 keeps only 5.
    if (!quickOffered(quote) || quick.banned || quick.off) return emptyList()
    return methods.filter { it.id !in quick.refused }
}

/**
 * The text shows only while quick pay is offered and merely banned. When quick is off,
 * slotQuickMethods is already empty and no ban text is returned.
 */
fun slotBanNotice(quote: QuoteState, quick: SlotQuick): String? =
    if (quick.banned && !quick.off && quickOffered(quote)) SLOT_BAN_NOTICE else null

// Первое непустое (после trim) из серверного сообщения об ошибке и общего сообщения.
fun serverWords(errorMessage: String?, message: String?): String? =
    listOf(errorMessage, message).firstNotNullOfOrNull {
        // Example: errorMessage "  " and message " Done " gives "Done". When both are null or
        // blank the result is null.
        it?.trim()?.takeIf { s -> s.isNotEmpty() }
    }

/**
 * A quote that is still loading or has failed never offers quick pay.
 */
private fun quickOffered(quote: QuoteState): Boolean =
    quote is QuoteState.Loaded && quote.quote?.quickPay == true

/**
 * When a caller passes nothing, the constructor defaults supply a fresh SavedStateHandle and the
 * Memory variants of the marker and trail stores.
 */
@HiltViewModel
class SlotTopUpViewModel @Inject constructor(
    private val repository: ApiRepository,
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
    private val chargeMarker: ChargeMarkerStore = MemoryChargeMarkerStore(),
    private val trail: PaymentTrailStore = MemoryPaymentTrailStore(),
) : ViewModel() {

    /**
     * This is the lowest seat count the user may choose. open sets it, and it is never below 2.
     */
    private val _minTarget = MutableStateFlow(2)
    val minTarget = _minTarget.asStateFlow()

    /**
     * This is the seat count being priced and paid for. setTarget keeps it within [minTarget,
     * ceiling], and each change requests a new quote.
     */
    private val _target = MutableStateFlow(2)
    val target = _target.asStateFlow()

    /**
     * requestQuote resets this to Loading before each fetch. Both pay methods do nothing unless it
     * is Loaded.
     */
    private val _quote = MutableStateFlow<QuoteState>(QuoteState.Loading)
    val quote = _quote.asStateFlow()

    /**
     * Every switch through selectPaymentType also clears the saved-method selection.
     */
    private val _paymentType = MutableStateFlow(NewPaymentType.offered.first())
    val paymentType = _paymentType.asStateFlow()

    /**
     * This is true while a pay request runs. It blocks a second tap in both pay methods, is reset
     * in their finally blocks, and holds back the quick polls in watchQuickSlot and
     * resumePollingIfNeeded.
     */
    private val _paying = MutableStateFlow(false)
    val paying = _paying.asStateFlow()

    /**
     * This holds the bank-route error. It stays until dismissPayError or the next attempt clears
     * it.
     */
    private val _payError = MutableStateFlow<String?>(null)
    val payError = _payError.asStateFlow()

    /**
     * This is set once a bank URL is handed to onOpenUrl. It blocks payOnlySeat until open,
     * settleRefunded or settleCanceled clears it.
     */
    private val _paymentOpened = MutableStateFlow(false)
    val paymentOpened = _paymentOpened.asStateFlow()

    /** Открыт ли экран: от этого зависит, куда уходит весть (см. say). */
    private var surfaceShown = false

    /** Сколько мест было при открытии окна. */
    private var seatsBefore = 1

    /** Итог успешной оплаты; экран показывает его и сбрасывает через consumeSeatsPaid. */
    private val _seatsPaid = MutableStateFlow<SeatsPaid?>(null)
    val seatsPaid = _seatsPaid.asStateFlow()

    /**
     * This is the session state of the quick route: banned (a charge may still be in flight), off
     * (the server disabled it) and the ids of refused methods. open replaces it and recomputes
     * only banned.
     */
    private val _quick = MutableStateFlow(SlotQuick())
    val quick = _quick.asStateFlow()

    /**
     * Initializers run in declaration order, so this block must stay below _quick, which
     * refreshBan updates. Before that it reads only the constructor stores.
     */
    init { refreshBan() }

    /**
     * This is the id of the saved method chosen through selectSaved. It is cleared on every route
     * switch.
     */
    private val _savedId = MutableStateFlow<Int?>(null)
    val selectedSavedId = _savedId.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

    /** Ошибка оплаты сохранённым способом; спокойные вести идут в `notice`. */
    private val _chargeError = MutableStateFlow<String?>(null)
    val chargeError = _chargeError.asStateFlow()

    /**
     * This is a counter rather than a flag. Each askProfile bumps it, so repeated requests still
     * emit a new value, because a StateFlow drops equal values.
     */
    private val _profileRefresh = MutableStateFlow(0)
    val profileRefresh = _profileRefresh.asStateFlow()

    /**
     * This uses the same counter scheme. forgetMethod bumps it when a saved method is dropped.
     */
    private val _methodsRefresh = MutableStateFlow(0)
    val methodsRefresh = _methodsRefresh.asStateFlow()

    /**
     * This message is meant for when the screen is closed (see say). moneyWordTaken clears it.
     */
    private val _moneyWord = MutableStateFlow<MoneyWord?>(null)
    val moneyWord = _moneyWord.asStateFlow()

    /**
     * This is the upper seat bound taken from SeatsView, and open refreshes it.
     */
    private var ceiling = 10
    /**
     * billsJob runs probeOtherBills and quoteJob is the latest quote fetch. pollJob polls the bank
     * payment. quickPollJob polls the quick pending payment, and watchQuickSlot also sets it, so
     * the two quick loops never probe at once.
     */
    private var billsJob: Job? = null
    private var quoteJob: Job? = null
    private var pollJob: Job? = null
    private var quickPollJob: Job? = null
    /**
     * This is the pause the server asked for through Retry-After on the last failed quick status
     * probe. A successful probe or a new pending id resets it to 0, and both quick loops wait at
     * least this long.
     */
    private var quickRetryAfterMs = 0L

    /**
     * The screen calls this as it shows and hides, so that say can route messages.
     */
    fun surfaceOpen(open: Boolean) { surfaceShown = open }

    /**
     * This passes the trail and a payment-status fetch by id to askPaidCardOf.
     */
    suspend fun askPaidCard(paymentId: String): PaymentMethod? =
        askPaidCardOf(paymentId, trail) { id -> repository.paymentStatus(id) }

    /**
     * This fills in paymentId and the card the trail holds for that payment. rememberPaidCard
     * stores that card in the pending branch of onSavedAnswer and after a Paid probe.
     */
    private fun SeatsPaid.of(paymentId: String) = copy(
        paymentId = paymentId, paidWith = trail.readPaidCard(paymentId),
    )

    fun moneyWordTaken() { _moneyWord.value = null }

    fun selectSaved(id: Int) { _savedId.value = id }

    /** Выбранного сохранённого способа нет в списке: переключаемся на СБП. */
    fun savedNotShown() {
        // selectPaymentType also clears _savedId, so the missing id is not kept selected.
        selectPaymentType(NewPaymentType.SBP)
        _notice.value = SAVED_NOT_SHOWN
    }

    fun consumeSeatsPaid() { _seatsPaid.value = null }

    /**
     * The steps run in this order: guards, ban check, charge marker, request. The marker is
     * written before the network call, so a lost answer still leaves a marker that slotBanAlive
     * consults.
     */
    fun paySeatWithSaved(method: PaymentMethod) {
        if (_paying.value) return
        val loaded = _quote.value as? QuoteState.Loaded ?: return
        val q = loaded.quote
        val tgt = _target.value
        // The quote must match the target exactly and carry a positive amount. Example: target 5
        // with a quote still priced for 4 seats is rejected.
        if (q.devicesTo != tgt || q.amountRub <= 0) {
            _chargeError.value = WRONG_QUOTE
            return
        }
        // The method is usable only if the quote offers quick pay, the server has not switched it
        // off and this method was not refused earlier. Otherwise the tap is ignored without a
        // message.
        val on = q.quickPay && !_quick.value.off && method.id !in _quick.value.refused
        if (!on) return
        // refreshBan re-reads the stores, so it catches a ban left by an earlier charge even if
        // _quick is stale.
        if (refreshBan()) {
            selectPaymentType(NewPaymentType.SBP)
            return
        }

        // started is the marker's key. clearIfAt(started) later removes only this marker, and a
        // pending bill stores the same value as its atMs.
        val started = System.currentTimeMillis()
        // Маркер списания пишется до запроса: без него оплату не начинаем.
        if (!chargeMarker.write(ChargeMarker(started, KIND_SLOTS, tgt, method.id))) {
            // If the marker cannot be stored, no charge starts and the user is moved to SBP.
            selectPaymentType(NewPaymentType.SBP)
            _chargeError.value = QUICK_OFF
            return
        }
        // seatsBefore was taken at open, so a limit of 3 and a target of 5 produce a summary of 3
        // to 5 at the quoted amount.
        val pending = SeatsPaid(seatsBefore, tgt, q.amountRub)
        _paying.value = true
        _payError.value = null
        _chargeError.value = null
        _notice.value = null
        // Cancellation is rethrown, so closing the scope is not reported as a failed payment.
        viewModelScope.launch {
            try {
                val r = repository.slotQuickPay(tgt, method.id, q.amountRub)
                onSavedAnswer(r, method, started, pending)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SlotTopUpVM", "saved slot payment failed", e)
                onSavedFailure(e, method, started)
            } finally {
                _paying.value = false
            }
        }
    }

    /**
     * The outcomes are checked in this order: paid but not activated, paid, bank still confirming,
     * named decline, anything else. Only the paid and named-decline branches clear the marker
     * here. The pending branch leaves the marker to forgetQuickPending, and the other two branches
     * keep it so the ban stands.
     */
    private fun onSavedAnswer(r: QuickPayResponse, method: PaymentMethod, started: Long, pending: SeatsPaid) {
        // activated must be exactly false, since null counts as plain paid. The ban is set, the
        // profile is read now and again after ACTIVATION_REREAD_MS (150 s), and the quote is
        // refreshed.
        if (r.paid && r.activated == false) {
            _quick.update { it.copy(banned = true) }
            selectPaymentType(NewPaymentType.SBP)
            // Example: error " Slot_Not_Applied " matches SLOT_NOT_APPLIED after trim and
            // lowercase, so the server's words are used, or SEATS_ALREADY_ADDED if it sent none.
            // Any other error gives SEATS_NOT_APPLIED.
            val words = when (r.error?.trim()?.lowercase()) {
                SLOT_NOT_APPLIED ->
                    serverWords(r.errorMessage, r.message) ?: SEATS_ALREADY_ADDED
                else -> SEATS_NOT_APPLIED
            }
            _notice.value = words
            askProfile()
            askProfileLater(ACTIVATION_REREAD_MS)
            requestQuote(_target.value)
        } else if (r.paid) {
            // Only the marker written by this call is removed. refreshBan then lifts the ban if no
            // other store still holds it.
            chargeMarker.clearIfAt(started)
            refreshBan()
            _seatsPaid.value = pending.copy(paymentId = r.paymentId, paidWith = paidCardOf(method))
        } else if (r.bankConfirming()) {
            // bankConfirming already requires a non-blank paymentId, so orEmpty only satisfies the
            // type. atMs is started, which matches the marker key.
            val bill = PendingSeatPayment(r.paymentId.orEmpty(), pending.before, pending.after, pending.amountRub, started)
            // The card is stored before polling, so SeatsPaid.of can show it when the poll reports
            // Paid.
            trail.rememberPaidCard(bill.paymentId, paidCardOf(method))
            holdQuickPending(bill)
            _notice.value = SLOT_PENDING
            // There is no leading probe because the bank was just asked, so the first status check
            // waits one poll interval.
            startQuickPoll(bill, leadingProbe = false)
        } else if (isNamedDecline(r.error)) {
            chargeMarker.clearIfAt(started)
            refreshBan()
            // forgetMethod returns Unit, so the let chain is non-null whenever the method is gone,
            // and run runs only for a method that is still live.
            methodGoneText(r, method)?.let { forgetMethod(method.id, it) }
                ?: run { _chargeError.value = r.errorMessage?.takeIf { it.isNotBlank() } ?: DECLINED }
        } else {
            unknownOutcome()
        }
    }

    /**
     * There are three cases: the request never reached the server, the server refused with a
     * readable reason, or the outcome is unknown. Only the first two clear the marker.
     */
    private fun onSavedFailure(e: Exception, method: PaymentMethod, started: Long) {
        // Запрос не дошёл до сервера: деньги не списаны.
        if (ServerRefusal.moneyNotSent(e)) {
            chargeMarker.clearIfAt(started)
            refreshBan()
            NetworkErrorSignal.raise()
            return
        }
        val refusal = ServerRefusal.chargeRefusal(e)
        // With no refusal reason the charge may have gone through, so the marker stays and the ban
        // holds. pauseWords supplies the text when it has one.
        if (refusal == null) { unknownOutcome(ServerRefusal.pauseWords(e)); return }
        val code = ServerRefusal.refusalCode(e)
        // Сервер отказал явно: списания не было, маркер снимаем.
        chargeMarker.clearIfAt(started)
        refreshBan()
        // Example: "quote_changed" shows the refusal and re-prices the same target, and
        // "payment_method_not_found" drops the method. A code in SAVED_OFF_CODES, or a 404 with no
        // code, switches quick off for the session.
        when (code) {
            QUOTE_CHANGED -> { _notice.value = refusal; requestQuote(_target.value) }
            METHOD_NOT_FOUND -> forgetMethod(method.id, "«${paymentMethodLabel(method)}» больше нет в сохранённых. Деньги не списаны. Выберите, как оплатить.")
            else -> if (code in SAVED_OFF_CODES || (code == null && (e as? HttpException)?.code() == HTTP_NOT_FOUND)) {
                _quick.update { it.copy(off = true) }
                selectPaymentType(NewPaymentType.SBP)
                _chargeError.value = refusal
            } else {
                // SBP_REFUSED refuses only this method, and other saved methods stay offered.
                if (code == SBP_REFUSED) refuse(method.id)
                _chargeError.value = refusal
            }
        }
    }

    /**
     * This handles the case where money may or may not have left. The ban is set, the route moves
     * to SBP, and the profile is read now and again after PROFILE_REREAD_MS (30 s). The marker is
     * not cleared, so refreshBan keeps the ban while the marker lives.
     */
    private fun unknownOutcome(words: String? = null) {
        _quick.update { it.copy(banned = true) }
        selectPaymentType(NewPaymentType.SBP)
        _notice.value = words ?: CHARGE_UNKNOWN
        askProfile()
        askProfileLater(PROFILE_REREAD_MS)
    }

    /**
     * This hides the method for the session, shows the words, and bumps methodsRefresh and
     * profileRefresh so both are read again.
     */
    private fun forgetMethod(methodId: Int, words: String) {
        refuse(methodId)
        _notice.value = words
        _methodsRefresh.update { it + 1 }
        askProfile()
    }

    private fun refuse(methodId: Int) {
        // refused only grows within a session. open resets it by building a new SlotQuick.
        _quick.update { it.copy(refused = it.refused + methodId) }
        selectPaymentType(NewPaymentType.SBP)
    }

    /** Текст о том, что сохранённый способ больше не действует; `null`, если способ жив. */
    private fun methodGoneText(r: QuickPayResponse, method: PaymentMethod): String? {
        // This runs only from the named-decline branch. The method is gone if the server flagged
        // it or the reason is in METHOD_GONE_REASONS. A flagged method with any other reason gets
        // the generic "bank no longer accepts" text.
        val reason = r.error?.trim()?.lowercase()
        val gone = r.methodDeactivated || reason in METHOD_GONE_REASONS
        if (!gone) return null
        val name = paymentMethodLabel(method)
        val why = when (reason) {
            "permission_revoked" -> "Вы отвязали «$name» в банке — мы тоже убрали этот способ из сохранённых. Деньги не списаны. Выберите, как оплатить."
            "card_expired" -> "Срок действия «$name» истёк — мы убрали этот способ из сохранённых. Деньги не списаны. Выберите, как оплатить."
            else -> "Банк больше не принимает «$name» — мы убрали этот способ из сохранённых. Деньги не списаны. Выберите, как оплатить."
        }
        return why
    }

    /**
     * Trimming and lowercasing make the match ignore case and surrounding spaces.
     */
    private fun isNamedDecline(error: String?): Boolean =
        error != null && error.trim().lowercase() in YOOKASSA_DECLINE_REASONS

    /** Банк ещё подтверждает списание: ответ `pending` с id платежа. */
    private fun QuickPayResponse.bankConfirming(): Boolean =
        !paid && error?.trim()?.lowercase() == PENDING_ERROR && !paymentId.isNullOrBlank()

    /**
     * If storing the bill fails, the marker written in paySeatWithSaved is still in place, and
     * slotBanAlive checks it.
     */
    private fun holdQuickPending(pending: PendingSeatPayment) {
        _quick.update { it.copy(banned = true) }
        selectPaymentType(NewPaymentType.SBP)
        if (!trail.writeQuickSlotPending(pending)) {
            Log.w("SlotTopUpVM", "Pending saved top-up was not stored — the ban holds by the charge marker only")
        }
    }

    /** Опрос отложенной оплаты сохранённым способом; второй опрос не запускается, пока жив первый. */
    private fun startQuickPoll(pending: PendingSeatPayment, leadingProbe: Boolean, single: Boolean = false) {
        // Unlike pollSlot, this keeps a running quick poll and drops the new request, so two loops
        // cannot settle the same payment.
        if (quickPollJob?.isActive == true) return
        quickPollJob = viewModelScope.launch {
            var first = leadingProbe
            // Example: with leadingProbe false, 60 rounds with at least 3 s before each take at
            // least 180 s. With leadingProbe, the first check runs at once. single limits the run
            // to one check.
            repeat(if (single) 1 else MAX_POLLS) {
                // A Retry-After value from the last failed probe can stretch the pause above
                // POLL_INTERVAL_MS.
                if (!first) delay(maxOf(POLL_INTERVAL_MS, quickRetryAfterMs))
                first = false
                if (settleQuick(pending, probeQuick(pending.paymentId))) return@launch
            }
        }
    }

    /** `true` — платёж закрыт и опрос можно прекращать. */
    private fun settleQuick(pending: PendingSeatPayment, o: PollOutcome?): Boolean {
        // Both closing branches go through forgetQuickPending, which clears the trail entry and
        // the marker and then refreshes the ban.
        return when (o) {
            PollOutcome.Paid -> {
                forgetQuickPending(pending)
                // The notice is cleared only if it still shows the pending text, so a newer
                // message is kept.
                if (_notice.value == SLOT_PENDING) _notice.value = null
                _seatsPaid.value = SeatsPaid(pending.before, pending.after, pending.amountRub).of(pending.paymentId)
                true
            }
            is PollOutcome.Terminal -> {
                forgetQuickPending(pending)
                // A refunded status is reported with the outcome's own words or
                // SEATS_ALREADY_ADDED. Any other terminal status reports a cancel.
                if (o.status == "refunded") seatsAlready(o) else say(SLOT_QUICK_CANCELED)
                true
            }
            PollOutcome.Pending, null -> false
        }
    }

    /** При открытом экране весть идёт в `notice`, иначе — в `moneyWord`. */
    private fun say(words: String) {
        // surfaceShown is set through surfaceOpen.
        if (surfaceShown) _notice.value = words else _moneyWord.value = MoneyWord(words)
    }

    private fun seatsAlready(o: PollOutcome.Terminal) {
        // The profile and quote are re-read because the seat count may have changed.
        say(o.words ?: SEATS_ALREADY_ADDED)
        askProfile()
        requestQuote(_target.value)
    }

    /** Снимает отложенную оплату только под её собственным id. */
    private fun forgetQuickPending(pending: PendingSeatPayment) {
        // The id check avoids clearing a newer pending payment stored in its place. The marker is
        // cleared by this bill's atMs, which equals the started time of its charge.
        if (trail.readQuickSlotPending()?.paymentId == pending.paymentId) {
            trail.clearQuickSlotPending()
        }
        chargeMarker.clearIfAt(pending.atMs)
        refreshBan()
    }

    /** `null` — статус узнать не удалось. */
    private suspend fun probeQuick(paymentId: String): PollOutcome? =
        try {
            val response = repository.paymentStatus(paymentId)
            val outcome = paymentOutcome(response)
            // A successful answer drops any earlier server pause.
            quickRetryAfterMs = 0
            if (outcome is PollOutcome.Paid) trail.rememberPaidCard(paymentId, response)
            outcome
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SlotTopUpVM", "saved top-up status failed", e)
            // A failure returns null, which callers treat as still pending. Example of the
            // recorded pause: a Retry-After header of " 120 " gives 120_000 ms, 99999 is capped at
            // 21_600 s (6 h), and a missing or non-numeric value gives 0.
            quickRetryAfterMs = retryAfterMs(e)
            null
        }

    /** Пауза из заголовка `Retry-After` (секунды, не больше 6 часов). */
    private fun retryAfterMs(e: Exception): Long =
        (e as? HttpException)?.response()?.headers()?.get("Retry-After")
            ?.trim()?.toLongOrNull()?.coerceIn(0L, 21_600L)?.times(1000) ?: 0

    /**
     * This job is not tracked, so it runs until the view model is cleared even if the screen
     * closes.
     */
    private fun askProfileLater(delayMs: Long) {
        viewModelScope.launch {
            delay(delayMs)
            askProfile()
        }
    }

    /** Редкий опрос отложенной оплаты сохранённым способом, пока жив вызывающий. */
    suspend fun watchQuickSlot() {
        // The loop runs until the caller's coroutine is cancelled. attempts counts probes of the
        // current pending id, and probedId notices when a different payment replaces it.
        var attempts = 0
        var probedId: String? = null
        // The first wait uses step 0 unless the payment is already old. Example: a payment 4
        // minutes old gets index 2, a 60 s step.
        delay(rareDelayMs(0, liveQuickPending()?.atMs))
        while (true) {
            // This is skipped while a charge runs or another quick poll is active, so two probes
            // never overlap.
            if (!_paying.value && quickPollJob?.isActive != true) {
                val live = liveQuickPending()
                // Новая оплата — счёт попыток заново.
                if (live?.paymentId != probedId) { probedId = live?.paymentId; quickRetryAfterMs = 0; attempts = 0 }
                // After RARE_MAX_ATTEMPTS (20) probes the loop only waits, until a new pending id
                // resets the count.
                if (live != null && attempts < RARE_MAX_ATTEMPTS) {
                    attempts++
                    val probe = viewModelScope.launch { settleQuick(live, probeQuick(live.paymentId)) }
                    quickPollJob = probe
                    probe.join()
                }
            }
            delay(rareDelayMs(attempts, liveQuickPending()?.atMs))
        }
    }

    /** Шаг растёт с числом попыток и возрастом платежа, с разбросом; не короче `Retry-After`. */
    private fun rareDelayMs(attempts: Int, atMs: Long?): Long {
        val aged = atMs?.let { rareStepsByAge(System.currentTimeMillis() - it) } ?: 0
        // The larger of the attempt count and the age index picks the step, capped at the last one
        // (120 s).
        val step = RARE_STEPS_MS[maxOf(attempts, aged).coerceIn(0, RARE_STEPS_MS.size - 1)]
        // Example: a step of 30_000 gives a jitter of 6_000, so the pause is random in
        // 24_000..36_000 ms, then raised to quickRetryAfterMs if that is larger.
        val jitter = step / RARE_JITTER_PART
        return maxOf(step + Random.nextLong(-jitter, jitter + 1), quickRetryAfterMs)
    }

    /**
     * This counts how many steps the payment's age has passed after a 180 s start. The edges are
     * 195 s, 225 s and 285 s: an age of 100 s gives 0, 200 s gives 1, 250 s gives 2, and 300 s or
     * more gives 3.
     */
    private fun rareStepsByAge(ageMs: Long): Int {
        var edge = 180_000L
        var steps = 0
        while (steps < RARE_STEPS_MS.size - 1) {
            edge += RARE_STEPS_MS[steps]
            if (ageMs < edge) break
            steps++
        }
        return steps
    }

    /** Отложенная оплата сохранённым способом, если она моложе PENDING_TTL_MS; просроченная стирается. */
    private fun liveQuickPending(): PendingSeatPayment? {
        val p = trail.readQuickSlotPending() ?: return null
        // PENDING_TTL_MS is 6 h. An older entry is erased from the trail as a side effect of
        // reading.
        val fresh = System.currentTimeMillis() - p.atMs < PENDING_TTL_MS
        if (!fresh) trail.clearQuickSlotPending()
        return p.takeIf { fresh }
    }

    private fun slotBanAlive(): Boolean {
        val now = System.currentTimeMillis()
        // readQuickPending is a separate trail entry from readQuickSlotPending, and a fresh one
        // also bans this route. Stale entries are ignored here, not erased.
        val pending = trail.readQuickPending()?.takeIf { now - it.atMs < PENDING_TTL_MS }
        // Any one of the three holds the ban: a fresh quick slot pending, a fresh other quick
        // pending, or the marker under banAlive's rule.
        return liveQuickPending() != null || pending != null
            || chargeMarker.banAlive(now)
    }

    /** Обновляет запрет оплаты без перехода в банк и возвращает его. */
    private fun refreshBan(): Boolean {
        // banned is written both ways, so this also lifts the ban once every store is clear.
        val alive = slotBanAlive()
        _quick.update { it.copy(banned = alive) }
        return alive
    }

    private fun askProfile() {
        _profileRefresh.update { it + 1 }
    }

    /**
     * The screen calls this on return. The saved bank payment is probed at once if it is not
     * already polled, the other open bank bills are checked, and a live quick pending payment gets
     * a poll unless a charge is running.
     */
    fun resumePollingIfNeeded() {
        val paymentId = savedStateHandle.get<String>(KEY_SLOT_PAYMENT_ID)
        if (paymentId != null && pollJob?.isActive != true) {
            pollSlot(paymentId, leadingProbe = true)
        }
        probeOtherBills(current = paymentId)
        val quickPending = liveQuickPending() ?: return
        if (_paying.value) return
        // Example: a quick pending payment 15 minutes old is past OLD_PENDING_MS (10 min) and gets
        // a single check. A younger one gets the full poll of up to 60 rounds.
        startQuickPoll(quickPending, leadingProbe = true, single = System.currentTimeMillis() - quickPending.atMs >= OLD_PENDING_MS)
    }

    fun open(seats: SeatsView) {
        ceiling = seats.ceiling
        // Example: limit 3, used 2 and ceiling 10 give max(4, 2) = 4, then min(4, 10) = 4, so the
        // first target is 4. Limit 10 with ceiling 10 gives 10, and the result is never below 2.
        val current = maxOf(2, minOf(maxOf(seats.limit + 1, seats.used), ceiling))
        // The paid limit, not the used count, becomes the before number in SeatsPaid.
        seatsBefore = seats.limit
        _minTarget.value = current
        _payError.value = null
        _paymentOpened.value = false
        _target.value = current
        _paymentType.value = NewPaymentType.offered.first()
        _savedId.value = null
        _notice.value = null
        _chargeError.value = null
        // A fresh SlotQuick drops off and refused from earlier openings, and banned is read from
        // the stores.
        _quick.value = SlotQuick(banned = slotBanAlive())
        requestQuote(current)
    }

    fun setTarget(value: Int) {
        // Example: with min 4 and ceiling 10, a value of 15 becomes 10 and 1 becomes 4. If the
        // ceiling is below min, the upper bound is min. An unchanged value sends no quote request.
        val clamped = value.coerceIn(_minTarget.value, maxOf(_minTarget.value, ceiling))
        if (clamped == _target.value) return
        _target.value = clamped
        requestQuote(clamped)
    }

    fun selectPaymentType(value: NewPaymentType) {
        _paymentType.value = value
        _savedId.value = null
    }

    /**
     * The flow checks or reuses an open bank payment for the same target. Otherwise it creates a
     * new one, stores it in SavedStateHandle and the trail queue, polls it and opens its URL.
     */
    fun payOnlySeat(plan: String, paymentMethodType: String, onOpenUrl: (String) -> Unit) {
        if (_paying.value || _paymentOpened.value) return
        val loaded = _quote.value as? QuoteState.Loaded ?: return
        val q = loaded.quote
        val target = _target.value
        val paidBefore = seatsBefore

        // This is the same quote check as in paySeatWithSaved, but the error goes to payError.
        if (q.devicesTo != target || q.amountRub <= 0) {
            _payError.value = WRONG_QUOTE
            return
        }
        _paying.value = true
        _payError.value = null
        _chargeError.value = null
        viewModelScope.launch {
            try {
                // Only a stored payment whose after count equals target counts. A payment for
                // another seat count is ignored and later overwritten by rememberPending.
                val existing = livePayment(target)
                if (existing != null) {
                    when (probeSlot(existing.first)) {
                        PollOutcome.Paid -> {
                            settlePaid(existing.first)
                            return@launch
                        }
                        PollOutcome.Pending -> {
                            // With the same method, or no method stored, the existing URL is
                            // reopened instead of creating a second bill.
                            val openedAs = savedStateHandle.get<String>(KEY_SLOT_METHOD)
                            if (openedAs != null && openedAs != paymentMethodType) {
                                // При supersede создаём новый счёт вместо открытого.
                                if (!q.supersede) {
                                    _payError.value = billOpenText(openedAs)
                                    pollSlot(existing.first, leadingProbe = false)
                                    return@launch
                                }
                            } else {
                                _paymentOpened.value = true
                                pollSlot(existing.first, leadingProbe = false)
                                onOpenUrl(existing.second)
                                return@launch
                            }
                        }
                        is PollOutcome.Terminal -> {
                            // A closed bill is forgotten, and a new one is created below.
                            clearPending()
                            forgetSeatBill(existing.first)
                        }
                        null -> {
                            // If the status is unknown, nothing is created, since the open bill
                            // may already be paid.
                            _payError.value = CHECK_FAILED
                            return@launch
                        }
                    }
                }

                val r = repository.createPayment(plan, target, paymentMethodType, "slots")
                val url = r.confirmationUrl
                if (url == null) {
                    _payError.value = "Не удалось создать платёж"
                    return@launch
                }
                _paymentOpened.value = true
                r.paymentId?.let { id ->
                    rememberPending(id, url, SeatsPaid(paidBefore, target, q.amountRub), paymentMethodType)
                    rememberSeatBill(PendingSeatPayment(id, paidBefore, target, q.amountRub, System.currentTimeMillis()))
                    pollSlot(id, leadingProbe = false)
                }
                onOpenUrl(url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SlotTopUpVM", "slot payment failed", e)
                // Запрос не дошёл до сервера — сообщаем о сети, а не об отказе.
                if (ServerRefusal.moneyNotSent(e)) NetworkErrorSignal.raise() else _payError.value = ServerRefusal.humanReason(e)
            } finally {
                _paying.value = false
            }
        }
    }

    fun dismissPayError() {
        _payError.value = null
    }

    /**
     * Cancelling the previous job means an answer for an older target cannot overwrite the quote
     * for the new one.
     */
    private fun requestQuote(to: Int) {
        quoteJob?.cancel()
        _quote.value = QuoteState.Loading
        quoteJob = viewModelScope.launch {
            _quote.value = try {
                QuoteState.Loaded(repository.slotsQuote(to))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SlotTopUpVM", "slot quote failed", e)
                QuoteState.Failed(ServerRefusal.humanReason(e))
            }
        }
    }

    /**
     * This replaces any running poll, unlike startQuickPoll. It makes up to MAX_POLLS (60) checks
     * 3 s apart, about 3 minutes, and a failed probe counts as pending.
     */
    private fun pollSlot(paymentId: String, leadingProbe: Boolean) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var first = leadingProbe
            repeat(MAX_POLLS) {
                if (!first) delay(POLL_INTERVAL_MS)
                first = false
                when (val outcome = probeSlot(paymentId)) {
                    PollOutcome.Paid -> { settlePaid(paymentId); return@launch }
                    is PollOutcome.Terminal -> {
                        if (outcome.status == "refunded") settleRefunded(paymentId, outcome) else settleCanceled(paymentId)
                        return@launch
                    }
                    PollOutcome.Pending, null -> Unit
                }
            }
        }
    }

    /** `null` — статус узнать не удалось. */
    private suspend fun probeSlot(paymentId: String): PollOutcome? =
        try {
            // Unlike probeQuick, this records no Retry-After pause.
            val response = repository.paymentStatus(paymentId)
            val o = paymentOutcome(response)
            if (o is PollOutcome.Paid) trail.rememberPaidCard(paymentId, response)
            o
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SlotTopUpVM", "slot payment status failed", e)
            null
        }

    private fun settlePaid(paymentId: String) {
        // The summary comes from SavedStateHandle, or else from the trail entry with this id. Both
        // are read before clearPending and forgetSeatBill wipe them. If neither has it, no
        // SeatsPaid is set.
        val pending = pendingSeats() ?: liveSeatBills().firstOrNull { it.paymentId == paymentId }?.seats()
        clearPending()
        forgetSeatBill(paymentId)
        pending?.let { _seatsPaid.value = it.of(paymentId) }
    }

    private fun settleRefunded(paymentId: String, o: PollOutcome.Terminal) {
        clearPending()
        forgetSeatBill(paymentId)
        // Clearing paymentOpened lets payOnlySeat run again.
        _paymentOpened.value = false
        seatsAlready(o)
    }

    private fun settleCanceled(paymentId: String) {
        clearPending()
        forgetSeatBill(paymentId)
        _paymentOpened.value = false
        _payError.value = CANCELED
    }

    /** Проверяет остальные незакрытые банковские счета на места, кроме текущего. */
    private fun probeOtherBills(current: String?) {
        // A check that is already running is not started a second time.
        if (billsJob?.isActive == true) return
        // The current bank payment is excluded, since pollSlot handles it.
        val otherBills = liveSeatBills().filter { it.paymentId != current }
        if (otherBills.isEmpty()) return
        billsJob = viewModelScope.launch {
            // Bills are probed one at a time. A Pending or failed check leaves the bill for a
            // later call. A terminal bill that is not refunded is dropped without a message.
            for (bill in otherBills) {
                when (val outcome = probeSlot(bill.paymentId)) {
                    PollOutcome.Paid -> {
                        forgetSeatBill(bill.paymentId)
                        _seatsPaid.value = bill.seats().of(bill.paymentId)
                    }
                    is PollOutcome.Terminal -> {
                        forgetSeatBill(bill.paymentId)
                        if (outcome.status == "refunded") seatsAlready(outcome)
                    }
                    PollOutcome.Pending, null -> Unit
                }
            }
        }
    }

    private fun liveSeatBills(): List<PendingSeatPayment> {
        val bills = trail.readSlotBankQueue()
        val now = System.currentTimeMillis()
        // Bills older than PENDING_TTL_MS are dropped, and the queue is rewritten only when
        // something was dropped.
        val live = bills.filter { now - it.atMs < PENDING_TTL_MS }
        if (live.size != bills.size) trail.writeSlotBankQueue(live)
        return live
    }

    private fun rememberSeatBill(bill: PendingSeatPayment) {
        // The new queue is the live queue plus this bill, keyed by paymentId through queueWith. A
        // failed write is only logged.
        if (!trail.writeSlotBankQueue(queueWith(liveSeatBills(), bill) { it.paymentId })) {
            Log.w("SlotTopUpVM", "Bank top-up was not stored in the trail — it is checked only while the screen state lives")
        }
    }

    private fun forgetSeatBill(paymentId: String) {
        // This reads the raw queue, not the TTL-filtered one, and writes only when the id is
        // present.
        val bills = trail.readSlotBankQueue()
        if (bills.any { it.paymentId == paymentId }) trail.writeSlotBankQueue(bills.filter { it.paymentId != paymentId })
    }

    /** Предупреждение, что счёт на эти места уже открыт в банке другим способом. */
    private fun billOpenText(methodType: String): String {
        // Example: "sbp" gives "Счёт через СБП на эти места…". An unknown type gives "Счёт на эти
        // места…", since how is empty.
        val how = when (methodType) {
            "bank_card" -> "на оплату картой "
            "sberbank" -> "через SberPay "
            "sbp" -> "через СБП "
            "tinkoff_bank" -> "через T-Pay "
            else -> ""
        }
        return "Счёт $how" +
            "на эти места ещё открыт в банке — оплатите его там. Второй счёт не создаём, чтобы не списать дважды."
    }

    private fun PendingSeatPayment.seats() = SeatsPaid(before, after, amountRub)

    private fun livePayment(target: Int): Pair<String, String>? {
        val id = savedStateHandle.get<String>(KEY_SLOT_PAYMENT_ID) ?: return null
        val url = savedStateHandle.get<String>(KEY_SLOT_URL) ?: return null
        val after = savedStateHandle.get<Int>(KEY_SLOT_AFTER) ?: return null
        // Example: a stored after of 5 with a target of 6 returns null, so payOnlySeat creates a
        // new bill for 6.
        return if (after == target) id to url else null
    }

    private fun rememberPending(paymentId: String, url: String, pending: SeatsPaid, methodType: String) {
        // The six keys are written together, and clearPending removes the same six.
        savedStateHandle[KEY_SLOT_PAYMENT_ID] = paymentId
        savedStateHandle[KEY_SLOT_URL] = url
        savedStateHandle[KEY_SLOT_METHOD] = methodType
        savedStateHandle[KEY_SLOT_BEFORE] = pending.before
        savedStateHandle[KEY_SLOT_AFTER] = pending.after
        savedStateHandle[KEY_SLOT_AMOUNT] = pending.amountRub
    }

    private fun pendingSeats(): SeatsPaid? {
        // The result is null if any of the three values is missing.
        val before = savedStateHandle.get<Int>(KEY_SLOT_BEFORE) ?: return null
        val after = savedStateHandle.get<Int>(KEY_SLOT_AFTER) ?: return null
        val amountRub = savedStateHandle.get<Int>(KEY_SLOT_AMOUNT) ?: return null
        return SeatsPaid(before, after, amountRub)
    }

    private fun clearPending() {
        savedStateHandle[KEY_SLOT_PAYMENT_ID] = null
        savedStateHandle[KEY_SLOT_URL] = null
        savedStateHandle[KEY_SLOT_BEFORE] = null
        savedStateHandle[KEY_SLOT_AFTER] = null
        savedStateHandle[KEY_SLOT_AMOUNT] = null
        savedStateHandle[KEY_SLOT_METHOD] = null
    }

    /**
     * PENDING_TTL_MS is 6 h, OLD_PENDING_MS is 10 min, ACTIVATION_REREAD_MS is 150 s and
     * PROFILE_REREAD_MS is 30 s.
     */
    internal companion object {
        const val KEY_SLOT_PAYMENT_ID = "slot_payment_id"
        const val KEY_SLOT_URL = "slot_payment_url"
        // Способ, которым открыт счёт.
        const val KEY_SLOT_METHOD = "slot_payment_method"
        const val KEY_SLOT_BEFORE = "slot_seats_before"
        const val KEY_SLOT_AFTER = "slot_seats_after"
        const val KEY_SLOT_AMOUNT = "slot_amount_rub"
        /**
         * POLL_INTERVAL_MS times MAX_POLLS gives about 3 minutes per polling run.
         */
        const val POLL_INTERVAL_MS = 3_000L
        const val MAX_POLLS = 60
        const val PENDING_TTL_MS = 21_600_000L
        const val OLD_PENDING_MS = 600_000L
        const val HTTP_NOT_FOUND = 404
        const val WRONG_QUOTE = "Сервер прислал неверную цену. Закройте окно и откройте снова."
        const val CHECK_FAILED = "Не удалось проверить платёж. Попробуйте ещё раз."
        const val CANCELED = "Платёж отменён"
        const val DECLINED = "Не удалось списать средства"
        const val ACTIVATION_REREAD_MS = 3 * 50_000L
        const val KIND_SLOTS = "slots"
        const val SEATS_ALREADY_ADDED = "Оплата прошла, но эти места уже были добавлены — деньги вернутся автоматически."
        const val SEATS_NOT_APPLIED = "Оплата прошла, но места пока не добавились. Не платите повторно — если за 10 минут места в профиле не появятся, напишите в поддержку."
        const val SAVED_NOT_SHOWN = "Этого способа больше нет в списке. Выбрана оплата через СБП."
        const val RARE_MAX_ATTEMPTS = 20
        /**
         * The pauses are 15, 30, 60 and 120 s, indexed by attempt count or payment age.
         * RARE_JITTER_PART of 5 spreads each by ±20%.
         */
        val RARE_STEPS_MS = longArrayOf(15_000, 30_000, 60_000, 120_000)
        const val RARE_JITTER_PART = 5L
        const val PROFILE_REREAD_MS = 30_000L
        val METHOD_GONE_REASONS = setOf("permission_revoked", "card_expired")
        const val METHOD_GONE_TAIL = "Деньги не списаны. Выберите, как оплатить."
        /**
         * These codes are compared with what ServerRefusal.refusalCode returns, without trimming.
         */
        const val METHOD_NOT_FOUND = "payment_method_not_found"
        const val QUOTE_CHANGED = "quote_changed"
        const val SBP_REFUSED = "sbp_not_supported_for_quick_pay"
        // Коды, при которых оплата сохранённым способом выключается.
        val SAVED_OFF_CODES = setOf(
            "slot_topup_saved_disabled", "slot_topup_disabled", "slot_quick_pay_not_supported",
        )
        const val CHARGE_UNKNOWN =
            "Не удалось подтвердить оплату. Не платите ещё раз. Если деньги списались, а места в профиле не добавились за 10 минут — напишите в поддержку."
        const val QUICK_OFF = "Оплата без перехода в банк сейчас недоступна — выберите СБП."
        const val SLOT_QUICK_CANCELED = "Оплата мест без перехода в банк отменена — деньги не списаны."
        const val SLOT_PENDING = "Банк ещё подтверждает оплату мест. Не платите повторно — если деньги спишутся, места добавятся сами."
        /**
         * This and PENDING_ERROR are compared with the server's error after trim and lowercase.
         */
        const val SLOT_NOT_APPLIED = "slot_not_applied"
        const val PENDING_ERROR = "pending"
    }
}
