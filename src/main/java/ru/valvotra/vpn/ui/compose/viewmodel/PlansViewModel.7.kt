package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PendingBankPayment
import ru.valvotra.vpn.data.repository.queueWith
import ru.valvotra.vpn.ui.compose.components.NetworkErrorSignal

class PlansViewModel(
    internal val apiRepository: ApiRepository,
    private val savedStateHandle: SavedStateHandle,
    internal val trail: PaymentTrailStore,
) : ViewModel() {

    companion object

    private val _paidPurchase = MutableStateFlow<PaidPurchase?>(null)

    /** True while the single money entry point — [createPayment] — is running.
     * Entering it flips the same flag the gate in [createPayment] checks, so a
     * second tap cannot start a second bill. */
    private val _moneyInFlight = MutableStateFlow(false)

    /** The one in-flight money call. */
    private var moneyJob: Job? = null

    /** Set when the user cancels while a payment is being created; no poll starts then. */
    private var cancelledInFlight = false
    private val _methodNotice = MutableStateFlow<String?>(null)

    private val _selectedPlanId = MutableStateFlow(savedStateHandle.get<String>("selected_plan_id") ?: "")
    /**
     * Any stored value other than the card's apiValue, including none, selects YANDEX_PAY.
     */
    private val _selectedPaymentType = MutableStateFlow(
        when (savedStateHandle.get<String>("selected_payment_type")) {
            NewPaymentType.CARD.apiValue -> NewPaymentType.CARD
            else -> NewPaymentType.YANDEX_PAY
        }
    )
    /**
     * A missing or non-numeric stored count falls back to one device.
     */
    private val _deviceCount = MutableStateFlow(
        savedStateHandle.get<String>("selected_device_count")?.toIntOrNull() ?: 1
    )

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
                        PaymentFailure("Нет связи с интернетом", isNetworkError = true)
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
                isRetryable = true
            )
            else -> PaymentFailure("Платёж отменён")
        }))
        // A bill still pending when polling ends is reported as retryable, not as cancelled.
        PollOutcome.Pending -> onResult(Result.failure(PaymentFailure(
            "Оплата обрабатывается. Если деньги списаны — подписка активируется автоматически.",
            isRetryable = true
        )))
    }

    /** Watches the created bill unless the user cancelled while it was being created. */
    private fun pollUnlessCancelled(paymentId: String, onResult: (Result<String>) -> Unit) {
        if (cancelledInFlight) return
        startPollJob(paymentId) {
            deliverCreateOutcome(it, onResult)
        }
    }

}
