package ru.valvotra.vpn.domain.connection

import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate

/**
 * Решения о состоянии подписки.
 */
object SubscriptionCheck {
    private const val ACTIVE = "active"

    val ENDED: TrafficLine = TrafficWords.ENDED

    /**
     * Holds the same value as ENDED, so results compare equal whether or not the connection was
     * kept.
     */
    val ENDED_KEPT: TrafficLine = TrafficWords.ENDED

    /**
     * true — подписка активна, false — неактивна, null — ответ с ошибкой.
     */
    fun verdictOf(me: MeResponse): Boolean? = if (me.error != null) null else verdictOf(me.subscription)

    /**
     * A null subscription or any status other than "active" gives false.
     */
    fun verdictOf(subscription: SubscriptionInfo?): Boolean = subscription?.status == ACTIVE

    /**
     * Поднимает ли активный снимок неактивную сохранённую подписку: да, если у сохранённой
     * нет читаемой даты окончания или у снимка она позже.
     */
    fun snapshotRaises(saved: SubscriptionInfo?, snapshot: SubscriptionInfo?): Boolean {
        // A saved subscription that is already effectively active is never raised.
        if (snapshot == null || snapshot.status != ACTIVE || isSubscriptionEffectivelyActive(saved)) return false
        if (saved == null) return true

        // A missing or unparseable saved end date lets any active snapshot win.
        val saveDate = saved.expiresAt?.let { parseFlexibleDate(it) } ?: return true
        // A snapshot without a readable end date cannot be shown to be later.
        val snapDate = snapshot.expiresAt?.let { parseFlexibleDate(it) } ?: return false

        return snapDate > saveDate
    }

    /**
     * Проверка подписки после подключения. Если [me] явно сообщает о неактивной подписке,
     * подключение либо остаётся ([keptOn]), либо выключается через [turnOff].
     */
    suspend fun afterConnected(
        me: suspend () -> Boolean?,
        turnOff: () -> Unit,
        keptOn: () -> Boolean = { false }
    ): TrafficLine? =
        if (me() != false) null
        else
            if (keptOn()) ENDED_KEPT
            else {
                // Reached only when me() returns exactly false. A null error result or true
                // returns null without calling keptOn or turnOff.
                turnOff()
                ENDED
            }
}
