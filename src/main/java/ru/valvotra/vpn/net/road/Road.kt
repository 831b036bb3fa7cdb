package ru.valvotra.vpn.net.road

/**
 * Одна дорога: [host] и необязательный закреплённый адрес [ipPin].
 */
data class Road(
    val id: String,
    val kind: RoadKind,
    val host: String,
    val port: Int? = null,
    val ipPin: String? = null,
    val weight: Double = 1.0,
    val origin: RoadOrigin = RoadOrigin.SIGNED,
    val pins: Set<String> = emptySet(),
)
