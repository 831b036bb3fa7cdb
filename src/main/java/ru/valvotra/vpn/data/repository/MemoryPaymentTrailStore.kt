/*
 * Keeps each payment-trail value in its own public mutable field and implements PaymentTrailStore
 * by reading or replacing those fields, and every write returns true. Because the fields are
 * public, a caller can set or inspect state directly without going through the interface.
 * storedDebt and storedPending give single-item views over the debt list and the bank queue, and
 * setting either one replaces its whole list. markShown is the only method that changes two
 * fields, since recording a shown payment also removes its debt.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.PaymentMethod

internal class MemoryPaymentTrailStore : PaymentTrailStore {
    var storedDebts: List<SuccessDebt> = emptyList()
    var storedShown: List<String> = emptyList()
    var storedLastAttempt: String? = null
    var storedQuickPending: PendingBankPayment? = null
    var storedQuickSlotPending: PendingSeatPayment? = null
    var storedBankQueue: List<PendingBankPayment> = emptyList()
    var storedSlotBankQueue: List<PendingSeatPayment> = emptyList()
    var storedPaidCards: Map<String, PaymentMethod> = emptyMap()
    var storedPressKey: PressKey? = null

    // Один долг — первый элемент списка долгов.
    var storedDebt: SuccessDebt?
        get() = storedDebts.firstOrNull()
        set(value) { storedDebts = listOfNotNull(value) }

    override fun readDebts(): List<SuccessDebt> = storedDebts
    override fun writeDebts(debts: List<SuccessDebt>): Boolean { storedDebts = debts; return true }

    override fun readShown(): List<String> = storedShown
    override fun markShown(paymentId: String) {
        storedShown = shownAfter(storedShown, paymentId)
        // Removes every debt with that paymentId so readDebts no longer returns it; for example,
        // debts [a, b] and markShown(a) leave [b].
        storedDebts = storedDebts.filterNot { it.paymentId == paymentId }
    }

    override fun readLastAttempt(): String? = storedLastAttempt
    override fun writeLastAttempt(attemptId: String): Boolean { storedLastAttempt = attemptId; return true }

    override fun readQuickPending(): PendingBankPayment? = storedQuickPending
    override fun writeQuickPending(payment: PendingBankPayment): Boolean { storedQuickPending = payment; return true }
    /**
     * After clearing, readQuickPending returns null until the next write.
     */
    override fun clearQuickPending() { storedQuickPending = null }

    override fun readQuickSlotPending(): PendingSeatPayment? = storedQuickSlotPending
    override fun writeQuickSlotPending(payment: PendingSeatPayment): Boolean { storedQuickSlotPending = payment; return true }
    override fun clearQuickSlotPending() { storedQuickSlotPending = null }

    // Одна ожидающая оплата — последний элемент банковской очереди.
    var storedPending: PendingBankPayment?
        get() = storedBankQueue.lastOrNull()
        set(value) { storedBankQueue = listOfNotNull(value) }

    override fun readBankQueue(): List<PendingBankPayment> = storedBankQueue
    /**
     * Replaces the whole queue, so readBankQueue then returns the given list object itself.
     */
    override fun writeBankQueue(queue: List<PendingBankPayment>): Boolean { storedBankQueue = queue; return true }

    override fun readSlotBankQueue(): List<PendingSeatPayment> = storedSlotBankQueue
    override fun writeSlotBankQueue(queue: List<PendingSeatPayment>): Boolean { storedSlotBankQueue = queue; return true }

    override fun readPaidCard(paymentId: String): PaymentMethod? = storedPaidCards[paymentId]
    override fun writePaidCard(paymentId: String, card: PaymentMethod): Boolean {
        // Builds a new map with this paymentId's entry added or overwritten and leaves the
        // previous map object unchanged.
        storedPaidCards = storedPaidCards + (paymentId to card); return true
    }

    override fun readPressKey(): PressKey? = storedPressKey
    override fun writePressKey(press: PressKey): Boolean { storedPressKey = press; return true }
    /**
     * Clears only when the stored press has the same key. With a different key or nothing stored,
     * it does nothing.
     */
    override fun clearPressKey(key: String) { if (storedPressKey?.key == key) storedPressKey = null }
}
