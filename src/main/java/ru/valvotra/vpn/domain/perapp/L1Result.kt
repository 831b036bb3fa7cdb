/*
 * Outcome of applying a package set: which were applied, which failed, and whether the fallback
 * was used.
 */
package ru.valvotra.vpn.domain.perapp

data class L1Result(val applied: Set<String>, val failed: Set<String>, val usedFallback: Boolean)
