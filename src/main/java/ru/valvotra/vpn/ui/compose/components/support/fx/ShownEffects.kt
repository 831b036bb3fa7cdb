package ru.valvotra.vpn.ui.compose.components.support.fx

// Remembers which effects have already been shown, by id.
interface ShownEffects {
    /**
     * Declared as an operator, so callers can write "id in shown".
     */
    operator fun contains(id: Long): Boolean
    fun add(ids: Collection<Long>)
}
