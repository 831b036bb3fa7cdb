package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt

/**
 * Геометрия полосы ОПЛАТЫ: координаты карточек в ряду для расчёта прокрутки к выбранной.
 */
internal class LaneGeometry {
    /**
     * Keys follow LaneChoice.key, and "new:" entries are left out of the saved right edge.
     */
    val cards = HashMap<String, LayoutCoordinates>()
    var newGroup: LayoutCoordinates? = null
    var content: LayoutCoordinates? = null
    var placedKey: String? = null

    /** Абсцисса координат в системе ряда; null, пока измерение ещё не приехало. */
    private fun xOf(lc: LayoutCoordinates?): Float? {
        val c = content ?: return null
        // Positions are read only between attached nodes; otherwise the result is null.
        if (!c.isAttached || lc == null || !lc.isAttached) return null
        return c.localPositionOf(lc, Offset.Zero).x
    }

    /** Правый край самой правой сохранённой карты в системе ряда; null — ни одна не измерена. */
    private fun lastSavedRight(): Float? = cards.filterKeys { !it.startsWith("new:") }
        .mapNotNull { (_, lc) -> xOf(lc)?.plus(lc.size.width) }.maxOrNull()

    /**
     * Предел прокрутки для «новых» карточек: не дальше группы новых за вычетом [newMargin]
     * и не дальше правого края последней сохранённой за вычетом [savedEdge]; null — группа новых не измерена.
     */
    private fun newStop(pad: Float, newMargin: Float, savedEdge: Float): Float? {
        val newAbs = xOf(newGroup) ?: return null
        val lastRight = lastSavedRight()
        // Example: new group at 600, pad 16, newMargin 24 gives 560. Last saved right edge 580
        // with savedEdge 8 gives 556, so 556 wins.
        val textStop = newAbs - pad - newMargin
        return if (lastRight != null) minOf(textStop, lastRight - pad - savedEdge) else textStop
    }

    /**
     * Прокрутка, при которой карточка [key] видна целиком у левого отступа [pad]; для «новых» — не дальше [newStop].
     * null — карточка ещё не измерена.
     */
    fun target(key: String, viewport: Int, pad: Float, newMargin: Float, savedEdge: Float): Int? {
        val lc = cards[key]?.takeIf { it.isAttached } ?: return null
        val x = xOf(lc) ?: return null
        var target = x - pad
        if (key.startsWith("new:")) newStop(pad, newMargin, savedEdge)?.let { target = minOf(target, it) }
        // Takes the larger of a scroll that keeps the right edge inside viewport minus pad and the
        // left-aligned target, floored at 0. Example: x 500, width 200, viewport 400, pad 16 gives
        // 316 against 484, so 484.
        return maxOf(0f, maxOf(x + lc.size.width - (viewport - pad), target)).roundToInt()
    }
}
