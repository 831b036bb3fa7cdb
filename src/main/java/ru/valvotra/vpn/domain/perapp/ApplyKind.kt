/*
 * Three apply verdict levels: NONE, L1_ONLY and L1_AND_L2.
 */
package ru.valvotra.vpn.domain.perapp

enum class ApplyKind {
    NONE,
    L1_ONLY,
    L1_AND_L2,
}
