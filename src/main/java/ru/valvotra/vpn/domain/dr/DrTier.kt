/*
 * Tags for each DR endpoint candidate; the interceptor matches the winner by tier plus host.
 */
package ru.valvotra.vpn.domain.dr

enum class DrTier { PRIMARY, API_SIBLING, IP_PIN, DR }
