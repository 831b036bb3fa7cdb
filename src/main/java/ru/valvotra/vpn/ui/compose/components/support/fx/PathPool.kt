package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.ui.graphics.Path

// Reuses Path objects between frames: begin() rewinds the pool, take() hands out a reset path.
class PathPool {
    private var used = 0
    private val paths = ArrayList<Path>()
    fun begin() { used = 0 }
    fun take(): Path {
        if (used == paths.size) paths += Path()
        // Paths handed out are reused after the next begin(), so don't keep them past it.
        return paths[used++].also { it.reset() }
    }
}
