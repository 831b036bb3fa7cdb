package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.QuickPayResponse
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PendingBankPayment
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.paymentMethodLabel

class PlansViewModel(
    internal val trail: PaymentTrailStore
) : ViewModel() {

    /**
     * A counter, not a value. Each increment asks for one more profile reload, and update keeps
     * concurrent increments from being lost.
     */
    internal val _profileRefresh = MutableStateFlow(0)

    private val _quickPayAvailable = MutableStateFlow(false)
    private val _methodNotice = MutableStateFlow<String?>(null)
    private val _quickWaitNotice = MutableStateFlow<String?>(null)
    private val _quickRefused = MutableStateFlow<Set<Int>>(emptySet())

    /** How many purchase-confirmation sheets are open. */
    private var confirmSheetsOpen = 0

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
        // noticeShown is true because forgetMethod has already put the same text into the method
        // notice.
        forgetMethod(method.id, notice)
        return PaymentFailure(notice, noticeShown = true)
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
            doubtful = true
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
        // Read once before the branches, so the notice and the noticeShown flag agree for this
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
                // noticeShown stays false.
                if (inSheet) _methodNotice.value = words
                onResult(Result.failure(PaymentFailure(words, noticeShown = inSheet, sticky = refunded)))
            }
            PollOutcome.Pending -> {
                val words = pendingText("Оплата обрабатывается...", paymentId, quick = true)
                onResult(Result.failure(PaymentFailure(words, noticeShown = inSheet, sticky = true)))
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
}
