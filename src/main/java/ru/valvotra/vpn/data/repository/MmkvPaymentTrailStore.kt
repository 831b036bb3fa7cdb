package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV
import ru.valvotra.vpn.data.model.PaymentMethod

// The MMKV-backed owner of the client payment trail: the success-period
// debts, the "shown" marker, the last bank-attempt id, the bank-return
// payloads and the paid-card memory live in the PAYMENT_TRAIL box, while the
// press key lives in the separate PAYMENT_KEYS box.
//
// Every field goes through the read/write/remove helpers below, so a failing
// read or write costs exactly its own field, never the whole trail
class MmkvPaymentTrailStore(
    private val calls: TrailBoxCalls,
    private val now: () -> Long = System::currentTimeMillis,
    // The box holding the press key; defaults to the trail box
    private val keyCalls: TrailBoxCalls = calls,
) : PaymentTrailStore {
    // Opens both boxes in multi-process mode
    constructor() : this(
        mmkvTrailCalls(MMKV.mmkvWithID("PAYMENT_TRAIL", MMKV.MULTI_PROCESS_MODE)),
        keyCalls = mmkvTrailCalls(MMKV.mmkvWithID("PAYMENT_KEYS", MMKV.MULTI_PROCESS_MODE)),
    )

    override fun readDebts(): List<SuccessDebt> = decodeDebts(read(KEY_DEBT))

    // Empty clears the key
    override fun writeDebts(debts: List<SuccessDebt>): Boolean =
        if (debts.isNotEmpty()) {
            write(KEY_DEBT, encodeDebts(debts))
        } else {
            remove(KEY_DEBT)
            // Reported as true even if the remove faults, since remove only logs.
            true
        }

    override fun readShown(): List<String> =
        read(KEY_SHOWN)?.split(SHOWN_SEPARATOR)?.filter { it.isNotBlank() }.orEmpty()

    override fun markShown(paymentId: String) {
        // The write result is ignored; the shown list is stored before debts are pruned, so a
        // failed prune still leaves the payment shown.
        write(KEY_SHOWN, shownAfter(readShown(), paymentId).joinToString(SHOWN_SEPARATOR))
        // Drop every parked debt of the payment just shown
        val debts = readDebts()
        // Debts are rewritten only when one matches; dropping the last one removes the key via
        // writeDebts.
        if (debts.any { it.paymentId == paymentId }) writeDebts(debts.filterNot { it.paymentId == paymentId })
    }

    /**
     * A stored blank id reads as no attempt.
     */
    override fun readLastAttempt(): String? = read(KEY_LAST_ATTEMPT)?.takeIf { it.isNotBlank() }

    override fun writeLastAttempt(attemptId: String): Boolean = write(KEY_LAST_ATTEMPT, attemptId)

    // A decode failure and a failed read both yield null
    override fun readQuickPending(): PendingBankPayment? = read(KEY_QUICK_PENDING)?.let(PendingBankPayment::decode)

    override fun writeQuickPending(payment: PendingBankPayment): Boolean = write(KEY_QUICK_PENDING, payment.encode())

    override fun clearQuickPending() {
        remove(KEY_QUICK_PENDING)
    }

    override fun readQuickSlotPending(): PendingSeatPayment? =
        read(KEY_QUICK_SLOT_PENDING)?.let(PendingSeatPayment::decode)

    override fun writeQuickSlotPending(payment: PendingSeatPayment): Boolean =
        write(KEY_QUICK_SLOT_PENDING, payment.encode())

    override fun clearQuickSlotPending() {
        remove(KEY_QUICK_SLOT_PENDING)
    }

    // Folds a legacy single pending payment into the queue (by payment id,
    // keeping the newest 3) and drops the legacy key only once the merged
    // queue is stored or nothing had to change
    override fun readBankQueue(): List<PendingBankPayment> {
        val queue = decodeBankQueue(read(KEY_BANK_QUEUE))
        val raw = read(KEY_PENDING) ?: return queue
        val legacy = PendingBankPayment.decode(raw)
        // An undecodable legacy value or one whose id is already queued leaves the queue as is.
        val merged = if (legacy != null && queue.none { it.paymentId == legacy.paymentId }) {
            (queue + legacy).sortedBy { it.atMs }.takeLast(3)
        } else {
            queue
        }
        // If the write fails the legacy key stays, so the next read retries the fold; merged is
        // returned either way.
        val persisted = merged == queue || write(KEY_BANK_QUEUE, encodeBankQueue(merged))
        if (persisted) remove(KEY_PENDING)
        return merged
    }

    // Empty clears the key
    override fun writeBankQueue(queue: List<PendingBankPayment>): Boolean =
        if (queue.isNotEmpty()) {
            write(KEY_BANK_QUEUE, encodeBankQueue(queue))
        } else {
            remove(KEY_BANK_QUEUE)
            true
        }

    override fun readSlotBankQueue(): List<PendingSeatPayment> = decodeSeatQueue(read(KEY_SLOT_BANK_QUEUE))

    override fun writeSlotBankQueue(queue: List<PendingSeatPayment>): Boolean =
        if (queue.isNotEmpty()) {
            write(KEY_SLOT_BANK_QUEUE, encodeSeatQueue(queue))
        } else {
            remove(KEY_SLOT_BANK_QUEUE)
            true
        }

    override fun readPaidCard(paymentId: String): PaymentMethod? =
        livePaidCards().lastOrNull { it.paymentId == paymentId }?.card

    override fun writePaidCard(paymentId: String, card: PaymentMethod): Boolean {
        // Replaces any earlier entry for this payment, drops expired entries and keeps the 20 most
        // recently added.
        val merged = (livePaidCards().filterNot { it.paymentId == paymentId } + PaidCardEntry(paymentId, now(), card)).takeLast(20)
        return write(KEY_PAID_CARDS, encodePaidCards(merged))
    }

    override fun readPressKey(): PressKey? = PressKey.decode(read(KEY_PRESS, keyCalls))

    override fun writePressKey(press: PressKey): Boolean = write(KEY_PRESS, press.encode(), keyCalls)

    // Only clears the press key while it still carries [key]
    override fun clearPressKey(key: String) {
        // A clear carrying an older key leaves a newer press key in place.
        if (readPressKey()?.key == key) remove(KEY_PRESS, keyCalls)
    }

    // Entries older than a day are dropped at read time
    private fun livePaidCards(): List<PaidCardEntry> {
        val instant = now()
        // 86,400,000 ms; entries stamped in the future pass, as the difference is negative.
        return decodePaidCards(read(KEY_PAID_CARDS)).filter { instant - it.atMs < 24L * 60 * 60 * 1_000 }
    }

    // A fault degrades to the field's own absent/false shape instead of
    // propagating; only the cause's class name is logged
    private fun read(key: String, box: TrailBoxCalls = calls): String? = runCatching { box.get(key) }
        .onFailure { logFault("read", it) }
        .getOrNull()

    // A successful put is followed by a sync of the box
    private fun write(key: String, value: String, box: TrailBoxCalls = calls): Boolean = runCatching {
        // sync runs only when put reports true; a false put and a thrown fault both return false.
        box.put(key, value).also { if (it) box.sync() }
    }
        .onFailure { logFault("write", it) }
        .getOrDefault(false)

    private fun remove(key: String, box: TrailBoxCalls = calls) {
        runCatching { box.remove(key) }
            .onFailure { logFault("clear", it) }
    }

    private fun logFault(op: String, error: Throwable) {
        Log.w("PaymentTrail", "PAYMENT_TRAIL $op failed: ${error.javaClass.simpleName}")
    }

    private companion object {
        // Legacy single-pending key, only read to fold it into the queue
        const val KEY_PENDING = "pending_bank_payment"

        const val KEY_BANK_QUEUE = "pending_bank_queue"

        const val KEY_QUICK_PENDING = "pending_quick_payment"

        const val KEY_QUICK_SLOT_PENDING = "pending_quick_slot_payment"

        const val KEY_SLOT_BANK_QUEUE = "pending_slot_bank_queue"
        const val KEY_DEBT = "success_debt"
        const val KEY_SHOWN = "success_shown"
        const val KEY_LAST_ATTEMPT = "last_money_attempt"

        // The press key is stored in the key box; the paid cards in the trail box
        const val KEY_PRESS = "press_key"
        const val KEY_PAID_CARDS = "paid_cards"
        const val SHOWN_SEPARATOR = ","
    }
}
