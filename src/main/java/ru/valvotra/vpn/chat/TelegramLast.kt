/*
 * True only when everyRoadDead holds and the oldest wait has lasted at least WAIT_MS.
 */
package ru.valvotra.vpn.chat

object TelegramLast {

    const val WAIT_MS: Long = 120_000

    fun offered(everyRoadDead: Boolean, oldestWaitingSince: Long?, nowMs: Long): Boolean =
        everyRoadDead && oldestWaitingSince != null && nowMs - oldestWaitingSince >= WAIT_MS
}
