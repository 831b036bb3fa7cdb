package ru.valvotra.vpn.domain.perapp

/**
 * Одно xray-правило маршрутизации: outbound-тег плюс доменные паттерны и/или IP.
 */
data class RoutingRule(
    val outboundTag: String,
    /** Доменные паттерны правила. */
    val domains: List<String> = emptyList(),
    /** IP/CIDR или geoip-паттерны правила. */
    val ips: List<String> = emptyList()
)
