package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException
import ru.valvotra.vpn.data.repository.ChargeMarkerStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PendingBankPayment
import ru.valvotra.vpn.data.repository.PendingSeatPayment
import ru.valvotra.vpn.data.repository.SuccessDebt

class PlansViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val trail: PaymentTrailStore,
    private val chargeMarker: ChargeMarkerStore
) : ViewModel() {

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

    /** Retry bookkeeping for the checks of one payment id. */
    private class RareCheck {
        var forId: String? = null
        var attempts = 0
        var retryAfterMs = 0L
    }

    companion object {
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

    private val _plans = MutableStateFlow<List<PlanDisplayInfo>>(emptyList())

    /** The confirmed purchase, stamped when a payment settles as paid. */
    private val _paidPurchase = MutableStateFlow<PaidPurchase?>(null)

    /** Expiry reported for the paid purchase; fills a success debt whose receipt has none. */
    internal var paidExpiresAt: String? = null

    /** Success receipts still owed to the user. */
    private var debts: List<SuccessDebt> = trail.readDebts()

    /**
     * After the process is restored, the check screen reopens while either saved id remains.
     */
    private val _showCheckPayment = MutableStateFlow(
        savedStateHandle.get<String>(STATE_PENDING_PAYMENT_ID) != null ||
            savedStateHandle.get<String>(STATE_PAYMENT_INTENT_PAYMENT_ID) != null
    )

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

    private fun settlePaid(paymentId: String, known: PaidPurchase? = null) {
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
    private fun pendingChecks(): List<PendingCheck> =
        listOfNotNull(quickPendingCheck()) + bankPendingChecks()

    /** The live quick pending payment as a check. */
    private fun quickPendingCheck(): PendingCheck? {
        val quick = liveQuick() ?: return null
        return PendingCheck(
            quick.paymentId,
            quick.atMs,
            PaidPurchase(quick.planId, quick.devices),
            quick = true,
        )
    }

    private fun bankPendingChecks(): List<PendingCheck> {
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
    private fun clearPaymentState(paymentId: String) {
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

}
