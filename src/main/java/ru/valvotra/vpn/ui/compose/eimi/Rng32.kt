/*
 * Produces a repeatable pseudo-random sequence from an integer seed; each next() call advances the
 * stored state.
 */
package ru.valvotra.vpn.ui.compose.eimi

// Детерминированный генератор mulberry32: числа в [0, 1).
class Rng32(seed: Int) {
    private var state = seed

    fun next(): Double {
        var t = ((state + 0x6D2B79F5).also { state = it })
        t = (t xor (t ushr 15)) * (t or 1)
        t = (t + (t xor (t ushr 7)) * (t or 61)) xor t
        // Masking to unsigned 32 bits before dividing by 2^32 keeps each result non-negative.
        return ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }
}
