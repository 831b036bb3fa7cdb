package ru.valvotra.vpn.chat

import ru.valvotra.vpn.net.road.RoadGate

/**
 * Мост «шлюз каналов → опросчик». Пока шлюза нет, оба ответа — true.
 */
class GateChatRoads(
    /** Берётся лениво при каждом вызове. */
    private val gate: () -> RoadGate?,
) : ChatRoads {

    /**
     * With no gate, polling goes ahead and every road counts as dead.
     */
    override fun worthPolling(): Boolean = gate()?.worthCalling() ?: true

    override fun everyRoadDead(): Boolean = gate()?.everyRoadDead() ?: true
}
