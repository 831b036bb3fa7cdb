package ru.valvotra.vpn.ui.compose.components

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

/**
 * Единый расчёт надписи про статус соединения для [ConnectionStatusToast].
 *
 * Контракт: ровно одна функция [stageOf], на неё подписываются все.
 *
 * Шаги показа:
 *  - **Подключаемся к VPN…** — VpnState.CONNECTING, либо DISCONNECTED/ERROR
 *    сразу после тапа пользователя.
 *  - **Проверяем соединение…** — туннель поднят и трафик ещё проверяется
 *    (TrafficState CHECKING или SWITCHING), либо идёт переключение без
 *    известной цели.
 *  - **Переключаем на X…** — известна локация, на которую сейчас идём
 *    (см. [switchingTo]).
 *  - **Подключено** — VpnState.CONNECTED и TrafficState.OK.
 */
object ConnectionToast {

    /** Статусный прогресс подключения и переключения локаций. */
    enum class Step { CONNECTING, CHECKING, SWITCHING, CONNECTED }

    /**
     * Отображаемый статус. [green] не хранится: он вычисляется из шага
     * и истинен только для Step.CONNECTED.
     */
    data class Stage(
        val step: Step,
        val text: String,
    ) {
        val green: Boolean get() = step == Step.CONNECTED
    }

    const val CONNECTING = "Подключаемся к VPN…"
    const val CHECKING = "Проверяем соединение…"
    const val CONNECTED = "Подключено"

    /**
     * Текст шага «Переключаем на X…». Для цели "auto" показывается «Авто».
     */
    fun switchingTo(target: String): String =
        "Переключаем на ${if (target == "auto") "«Авто»" else target}…"


    /**
     * Checks run in priority order. An explicit stop hides the toast unless a switch is underway.
     * A known target then wins over every VpnState. Null means no toast.
     */
    fun stageOf(
        state: VpnState,
        traffic: TrafficState,
        switching: Boolean = false,
        dialing: String? = null,
        waiting: String? = null,
        rotatingTo: String? = null,
        stopping: Boolean = false,
        tapped: Boolean = false,
        waitedOut: Boolean = false,
    ): Stage? {
        // После явного выключения статус не показываем, если не идёт переключение.
        if (stopping && !switching) return null

        // During a switch the dialing target beats the waiting one. When connected, a waiting
        // target beats the rotatingTo target from traffic rotation.
        val movingTo = when {
            switching -> dialing ?: waiting
            state == VpnState.CONNECTED && waiting != null -> waiting
            state == VpnState.CONNECTED && traffic == TrafficState.SWITCHING -> rotatingTo
            else -> null
        }
        if (movingTo != null) return Stage(Step.SWITCHING, switchingTo(movingTo))

        // Переключение без известной цели — показываем проверку.
        if (switching) return Stage(Step.CHECKING, CHECKING)
        // This comes after the switch checks, so a switch still shows while a waited-out connected
        // state stays silent, even with TrafficState.OK.
        if (waitedOut && state == VpnState.CONNECTED) return null

        return when (state) {
            VpnState.CONNECTED -> when (traffic) {
                // Трафик ещё проверяется.
                TrafficState.CHECKING, TrafficState.SWITCHING ->
                    Stage(Step.CHECKING, CHECKING)
                // проверка успешна
                TrafficState.OK -> Stage(Step.CONNECTED, CONNECTED)
                // Без рабочего трафика тост не показываем.
                TrafficState.ALL_DEAD, TrafficState.OFFLINE, TrafficState.PORTAL -> null
            }
            // «Подключаемся» только сразу после тапа пользователя.
            VpnState.DISCONNECTED, VpnState.ERROR -> {
                // Without a tap, DISCONNECTED or ERROR shows nothing.
                if (tapped) Stage(Step.CONNECTING, CONNECTING) else null
            }
            // Берём на "Подключаемся"
            VpnState.CONNECTING -> Stage(Step.CONNECTING, CONNECTING)
        }
    }

    /**
     * Следующий показываемый шаг по уже показанному [shown] и
     * рассчитанному сейчас [now].
     */
    fun next(shown: Stage?, now: Stage?): Stage? {
        // This merges the shown step with the new one. For example, shown SWITCHING and now
        // CHECKING keeps SWITCHING on screen.
        return when (now?.step) {
            null -> null
            // Подключение показываем всегда.
            Step.CONNECTING -> now
            // Проверка не перекрывает переключение и «Подключено»;
            // без показанного тоста она не появляется.
            Step.CHECKING -> when (shown?.step) {
                // CHECKING never opens a toast by itself.
                null -> null
                Step.CONNECTING, Step.CHECKING -> now
                Step.SWITCHING, Step.CONNECTED -> shown
            }
            // Переключение показываем всегда.
            Step.SWITCHING -> now
            // «Подключено» только если тост уже был на экране.
            Step.CONNECTED -> if (shown != null) now else null
        }
    }

    /** Сколько держать «Подключено» на экране, мс. */
    const val SHOW_CONNECTED_MS = 2_000L

    const val TAG_GREEN = "connection_toast_green"
    const val TAG_BLUE = "connection_toast_blue"
}
