/*
 * Declares storage for one payment's trail. It holds the press key, the last attempt id, success
 * debts, bank and seat-slot queues, single quick pending payments, paid cards keyed by payment id
 * and the ids already shown. Writes return a Boolean, and the companion holds the caps and
 * lifetime used when trimming.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.PaymentMethod

/**
 * Персистентность trail'а платежа.
 */
interface PaymentTrailStore {
    fun readPressKey(): PressKey?

    fun writePressKey(press: PressKey): Boolean

    fun readLastAttempt(): String?

    fun writeLastAttempt(attemptId: String): Boolean

    fun readDebts(): List<SuccessDebt>

    fun writeDebts(debts: List<SuccessDebt>): Boolean

    fun readBankQueue(): List<PendingBankPayment>

    fun writeBankQueue(queue: List<PendingBankPayment>): Boolean

    fun readQuickPending(): PendingBankPayment?

    fun writeQuickPending(payment: PendingBankPayment): Boolean

    fun clearQuickPending()

    fun readQuickSlotPending(): PendingSeatPayment?

    fun writeQuickSlotPending(payment: PendingSeatPayment): Boolean

    fun clearQuickSlotPending()

    fun readPaidCard(paymentId: String): PaymentMethod?

    fun writePaidCard(paymentId: String, card: PaymentMethod): Boolean

    fun readShown(): List<String>

    fun markShown(paymentId: String)

    fun clearPressKey(key: String)

    fun readSlotBankQueue(): List<PendingSeatPayment>

    fun writeSlotBankQueue(queue: List<PendingSeatPayment>): Boolean

    companion object {
        const val PAID_CARDS_KEEP = 20
        /**
         * 86,400,000 ms is 24 hours.
         */
        const val PAID_CARD_TTL_MS = 86_400_000L

        /** Hard-кэп списка «успешно-неконсьюмнутых». */
        const val DEBTS_KEEP = 5

        /** Кэп очереди зависших подписочных чеков. */
        const val BANK_QUEUE_KEEP = 3
        /**
         * Cap applied by shownAfter to the list of shown payment ids.
         */
        const val SHOWN_KEEP = 20
    }
}
