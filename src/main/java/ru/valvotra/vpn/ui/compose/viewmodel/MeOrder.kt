package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Orders writes to shared state: a request that started earlier cannot overwrite what a request
 * that started later has already written.
 */
class MeOrder {
    private var asked = 0L
    private var written = 0L

    fun start(): Long = ++asked

    @JvmOverloads
    fun write(mine: Long, moves: Boolean = true): Boolean {
        // Equal tokens pass, so one request can write more than once. moves = false checks the
        // order without raising the floor.
        if (mine < written) return false
        if (moves) written = mine
        return true
    }
}
