package ru.valvotra.vpn.data.repository

/**
 * Uplink and downlink traffic counters; zero by default.
 */
data class TrafficStats(val uplink: Long = 0, val downlink: Long = 0)
