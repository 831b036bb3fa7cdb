package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Определяет, нужно ли сжать раскладку: если содержимое окна с крупной
 * строкой вместо текущей и с отступами не помещается во вьюпорт.
 */
class PaidFit(
    private val bigLinePx: Int,
    private val marginsPx: Int,
) {
    /**
     * Zero means not measured; compact stays false until windowPx and viewportPx are positive.
     */
    var windowPx by mutableIntStateOf(0)
    var linePx by mutableIntStateOf(0)
    /**
     * Example: 800 - 40 + 120 + 32 = 912 > 900 gives compact.
     */
    var viewportPx by mutableIntStateOf(0)

    /** true, когда размеры уже измерены и крупная строка не влезла бы во вьюпорт. */
    val compact: Boolean
        get() = windowPx > 0 && viewportPx > 0 &&
            (windowPx - linePx + bigLinePx + marginsPx) > viewportPx
}
