/*
 * Lists the six values a traffic state can take, from CHECKING to OFFLINE.
 */
package ru.valvotra.vpn.domain.connection

enum class TrafficState { CHECKING, OK, SWITCHING, ALL_DEAD, PORTAL, OFFLINE }
