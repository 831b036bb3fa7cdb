package ru.valvotra.vpn.net.road

/**
 * Вид дороги. Дороги видов [T] и [G] к своему хосту идут через
 * локальный прокси (см. [RoadProxySelector]).
 */
enum class RoadKind {
    /**
     * Only T and G are routed by RoadProxySelector.
     */
    T, N, P, I, D, G
}
