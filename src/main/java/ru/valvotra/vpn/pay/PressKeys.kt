/*
 * Gives each call a fresh key, records it with a timestamp in the payment trail before the call,
 * and clears it once the call returns.
 */
package ru.valvotra.vpn.pay

import java.util.UUID
import retrofit2.HttpException
import ru.valvotra.vpn.data.repository.MemoryPaymentTrailStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.data.repository.PressKey

class PressKeys(
    private val trail: PaymentTrailStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) {

    suspend fun <T> press(call: suspend (String) -> T): T {
        val pressKey = newKey()
        trail.writePressKey(PressKey(pressKey, clock()))
        // Only a returned result or an HttpException clears the key; any other exception leaves
        // the key recorded in the trail.
        val result = try {
            call(pressKey)
        } catch (e: HttpException) {
            trail.clearPressKey(pressKey)
            throw e
        }
        trail.clearPressKey(pressKey)
        return result
    }

    companion object {
        /**
         * Uses a MemoryPaymentTrailStore, the system clock and random UUID keys.
         */
        fun inMemory(): PressKeys = PressKeys(MemoryPaymentTrailStore())
    }
}
