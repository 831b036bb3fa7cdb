package ru.valvotra.vpn.net.road

import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт дорожной доски.
 *
 * [ipRoadPins] — пины IP-дороги к хосту и порту; `null` — проверять нечего.
 * Пины проверяет [RoadIdentityInterceptor].
 * @see RoadBook
 */
interface RoadGate {

    /**
     * RoadBook answers this by the normalized host among its non-local roads.
     */
    fun isOurHost(urlHost: String): Boolean

    /** Пины для канала к [host]:[port] или `null`. */
    fun ipRoadPins(host: String, port: Int): Set<String>? = null

    /** Текущая дорога; по умолчанию `null`. */
    fun currentRoad(): Road? = null

    fun roadForCall(): Road?

    /** Отключена ли часть [part]; по умолчанию нет. */
    fun isSwitchedOff(part: RoadSwitch): Boolean = false

    /** Все ли дороги мертвы; по умолчанию нет. */
    fun everyRoadDead(): Boolean = false

    /** Уход с зеркальной дороги; по умолчанию ничего не делает. */
    fun climbFromMirror() {}

    /**
     * By default no road reports any features.
     */
    fun serverFeatures(road: Road): Set<String> = emptySet()

    /** Стоит ли звонить; по умолчанию да. */
    fun worthCalling(): Boolean = true

    /** Поток смены дороги; по умолчанию `null`. */
    fun roadChanges(): StateFlow<Road?>? = null

    /** Отметка дозвона по [road]; по умолчанию закрытие ничего не делает. */
    fun dialing(road: Road, cut: () -> Unit): Closeable = Closeable { }

    fun reportFailure(road: Road, cause: IOException, callCanceled: Boolean)

    /**
     * reportFailure and reportSuccess have no default, so every gate has to handle call outcomes.
     */
    fun reportSuccess(road: Road)
}
