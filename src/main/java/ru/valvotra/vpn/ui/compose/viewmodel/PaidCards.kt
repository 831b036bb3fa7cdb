package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.PaymentStatusResponse
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.ui.compose.subscription.methodDigits
import ru.valvotra.vpn.ui.compose.subscription.methodOf

const val PAID_CARD_ASKS = 2
const val PAID_CARD_REASK_MS = 2000L

private const val TAG = "PaidCards"

/** Витринный срез карты: тип, цифры, банк и тип карты. */
fun paidCardOf(method: PaymentMethod): PaymentMethod = PaymentMethod(
    methodType = method.methodType,
    last4 = methodDigits(method),
    issuerName = method.issuerName,
    cardType = method.cardType,
)

/** Best effort: неудачная запись только пишется в лог. */
internal fun PaymentTrailStore.rememberPaidCard(paymentId: String, card: PaymentMethod) {
    if (!writePaidCard(paymentId, card)) {
        Log.w(TAG, "Paid card was not stored — the success window asks the server")
    }
}

internal fun PaymentTrailStore.rememberPaidCard(paymentId: String, status: PaymentStatusResponse) {
    status.paidWith?.let { rememberPaidCard(paymentId, cardOf(it)) }
}

private fun cardOf(info: PaymentMethodInfo): PaymentMethod = info.methodOf()

/**
 * Карта, которой оплачен [paymentId]: сначала из сохранённого следа, иначе —
 * спрос к серверу через [ask]. Для `"quick-"` платежей сервер не спрашивается.
 *
 * Всего [PAID_CARD_ASKS] спроса с паузой [PAID_CARD_REASK_MS] между ними;
 * `CancellationException` пробрасывается, прочие ошибки только пишутся в лог.
 * Найденная карта запоминается в следе.
 */
internal suspend fun askPaidCardOf(
    paymentId: String,
    trail: PaymentTrailStore,
    ask: suspend (String) -> PaymentStatusResponse,
): PaymentMethod? {
    // A stored card answers at once, with no server ask and no delay.
    trail.readPaidCard(paymentId)?.let { return it }
    // "quick-" payments never reach the server, so only a stored card can answer them.
    if (paymentId.startsWith("quick-")) return null
    repeat(PAID_CARD_ASKS) { attempt ->
        if (attempt > 0) delay(PAID_CARD_REASK_MS)
        val paidWith = try {
            ask(paymentId).paidWith
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine ends the loop instead of counting
            // as a failed ask.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Paid card ask failed: ${e.javaClass.simpleName}")
            null
        }
        // A response without paidWith counts the same as a failed ask and moves on to the next
        // attempt.
        if (paidWith != null) {
            val card = cardOf(paidWith)
            trail.rememberPaidCard(paymentId, card)
            return card
        }
    }
    return null
}
