/*
 * Two-valued enum distinguishing SEAMLESS from COLD_ONLY support, with no other data.
 */
package ru.valvotra.vpn.domain.perapp

enum class SeamlessSupport {
    SEAMLESS,
    COLD_ONLY,
}
