package ru.valvotra.vpn.ui.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.ChargeMarker
import ru.valvotra.vpn.data.repository.ChargeMarkerStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.ui.compose.components.NetworkErrorSignal

class PlansViewModel(
    private val apiRepository: ApiRepository,
    // Marker of a charge that has been sent but not yet settled.
    private val chargeMarker: ChargeMarkerStore,
    private val trail: PaymentTrailStore
) : ViewModel() {
    private var cancelledInFlight = false
    private var moneyJob: Job? = null

    private val _selectedPlanId = MutableStateFlow(PlanTemplates.DEFAULT_PLAN_ID)
    private val _deviceCount = MutableStateFlow(1)
    private val _paidPurchase = MutableStateFlow<PaidPurchase?>(null)
    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)
    // Fast successive payment buttons must not charge twice.
    private val _moneyInFlight = MutableStateFlow(false)
    // Bumped so that the profile is read again.
    private val _profileRefresh = MutableStateFlow(0)
    // Whether a charge is possible without leaving the app.
    private val _quickPayAvailable = MutableStateFlow(false)
    private val _methodNotice = MutableStateFlow<String?>(null)

    companion object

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
                    attemptStarted = true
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
                            attemptStarted = true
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
                            attemptStarted = true
                        )))
                    }

                    response.paid -> {
                        chargeMarker.clearIfAt(attemptedAtMs)
                        dropMoneyWords()
                        _paidPurchase.value = PaidPurchase(planId, deviceCount, response.subscription?.expiresAt)
                        rememberPaidCard(trail, "quick-$attemptedAtMs", paidCardOf(method))
                        oweSuccess("quick-$attemptedAtMs", response.subscription?.expiresAt)
                        onResult(Result.success(true))
                    }

                    bankConfirming(response) -> {
                        // Confirmation on the bank's schedule: wait it out here
                        // instead of inviting a second tap.
                        val paymentId = response.paymentId.orEmpty()
                        rememberAttempt(paymentId)
                        rememberPaidCard(trail, paymentId, paidCardOf(method))
                        val words = response.errorMessage?.takeIf { it.isNotBlank() }
                            ?: "Банк ещё подтверждает платёж. Не платите повторно — если деньги спишутся, подписка продлится сама."
                        holdQuickPending(paymentId, planId, deviceCount, attemptedAtMs, words)
                        // onResult fires now and again when polling ends, so callers must accept
                        // more than one result per tap.
                        onResult(Result.failure(PaymentFailure(words, bankReturn = true, attemptStarted = true)))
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
                            onResult(Result.failure(PaymentFailure(gone, bankReturn = true)))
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
                    onResult(Result.failure(PaymentFailure("Нет связи с интернетом", bankReturn = true)))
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

}
