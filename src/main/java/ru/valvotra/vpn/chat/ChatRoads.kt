package ru.valvotra.vpn.chat

/**
 * Состояние маршрутов чата для цикла опроса.
 */
interface ChatRoads {

    /** Стоит ли сейчас обращаться к серверу. */
    fun worthPolling(): Boolean

    /** Все маршруты мертвы. */
    fun everyRoadDead(): Boolean
}
