package ru.valvotra.vpn.net.road

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Call
import okhttp3.EventListener

import ru.valvotra.vpn.domain.dr.MoneyPostPolicy

/**
 * [EventListener.Factory], считающий старты заголовочной фазы отправки для money-POST.
 *
 * - Отслеживаются только вызовы, для которых [MoneyPostPolicy.isAtMostOnce]; остальным — [EventListener.NONE].
 * - Запись снимается по `callEnd`/`callFailed`.
 * - Мапа конкурентная: один listener обслуживает параллельные вызовы.
 */
internal class SendStateListener : EventListener.Factory {
    private val started = ConcurrentHashMap<Call, AtomicInteger>()

    override fun create(call: Call): EventListener {
        // Non-money calls get NONE and leave no entry, so headersStarted returns null for them.
        if (!MoneyPostPolicy.isAtMostOnce(call.request())) return EventListener.NONE
        val n = AtomicInteger(0)
        // Registered at creation, before any event; a count above 1 means the header phase started
        // more than once on this call.
        started[call] = n
        return object : EventListener() {
            override fun requestHeadersStart(call: Call) {
                n.incrementAndGet()
            }

            /**
             * After end or failure the entry is gone, so headersStarted returns null again.
             */
            override fun callEnd(call: Call) {
                started.remove(call)
            }

            override fun callFailed(call: Call, ioe: IOException) {
                started.remove(call)
            }
        }
    }

    /** Сколько раз для [call] стартовала заголовочная фаза отправки (null — неизвестный/не-money). */
    fun headersStarted(call: Call): Int? = started[call]?.get()
}
