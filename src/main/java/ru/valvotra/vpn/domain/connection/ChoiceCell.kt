package ru.valvotra.vpn.domain.connection

/**
 * The one durable cell the reporter keeps its ledger in. Everything structured packs into ONE
 * string; writing `null` clears it.
 */
interface ChoiceCell {
    /**
     * Null means empty; the reporter treats a failing read as empty too.
     */
    fun read(): String?
    fun write(value: String?)
}
