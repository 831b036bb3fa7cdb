package ru.valvotra.vpn.bootstrap.channel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Параллельная «гонка» одной попытки получения артефакта по списку входов
 * (host-level fanout). Успехом считается первый НЕПУСТОЙ результат, прошедший
 * [accept]; все непобедившие попытки отменяются. Нет успеха → `null` от
 * [firstSuccess].
 *
 * [accept] — гейт, которому отдаются полученные байты.
 * Fallback-входы побеждают ТОЛЬКО если все не-fallback входы завершились
 * впустую (сами гонку не гасят).
 */
object HostRace {

    suspend fun <T> firstSuccess(
        entries: List<T>,
        isFallback: (T) -> Boolean = { false },
        perProbeTimeoutMs: Long,
        accept: (ByteArray) -> Boolean = { true },
        probe: suspend (T) -> ByteArray?,
    ): ByteArray? {
        if (entries.isEmpty()) return null
        return coroutineScope {
            // Capacity equals the number of entries, so every probe's send completes without
            // waiting, even after the loop below stops receiving.
            val results = Channel<ProbeOutcome>(entries.size)
            val jobs = entries.map { e ->
                val isFb = isFallback(e)
                launch {
                    val bytes = try {
                        val r = withTimeoutOrNull(perProbeTimeoutMs) { probe(e) }
                        // A timeout, a null from the probe and bytes rejected by accept all count
                        // as an empty outcome.
                        if (r != null && acceptSafely(accept, r)) r else null
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Exception) {
                        null
                    }
                    results.send(ProbeOutcome(isFb, bytes))
                }
            }
            // With no non-fallback entries this starts at zero, so the first accepted fallback
            // wins at once.
            var mainPending = entries.count { !isFallback(it) }
            var fallbackOk: ByteArray? = null
            var chosen: ByteArray? = null
            var received = 0
            while (received < entries.size) {
                val o = results.receive(); received++
                if (o.fromFallback) {
                    if (o.bytes != null && fallbackOk == null) fallbackOk = o.bytes
                } else {
                    mainPending--
                    if (o.bytes != null) { chosen = o.bytes; break }
                }
                // A fallback result is held until every main probe has reported empty. With 2 main
                // and 1 fallback, a fallback hit arriving first wins only after both mains return
                // null.
                if (mainPending == 0 && fallbackOk != null) { chosen = fallbackOk; break }
            }
            // coroutineScope still waits for the cancelled children to finish before returning.
            jobs.forEach { it.cancel() }
            chosen
        }
    }

    private class ProbeOutcome(val fromFallback: Boolean, val bytes: ByteArray?)

    /** [accept], собственный бросок которого не валит гонку, а считается reject'ом. */
    private fun acceptSafely(accept: (ByteArray) -> Boolean, bytes: ByteArray): Boolean =
        try {
            accept(bytes)
        } catch (t: Exception) {
            false
        }
}
