package ru.valvotra.vpn.domain.localproxy

import kotlin.Pair

/**
 * Current store. getOrCreate only ever writes non-blank user and pass values here, together.
 */
internal interface PairCell {
    /** Both halves in one read. */
    fun read(): Pair<String?, String?>
    fun write(user: String, pass: String)
}
