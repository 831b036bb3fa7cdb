package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds the layout coordinates of the kassa landmarks and turns them into confetti anchors
 * measured against [root].
 */
class KassaAnchors(seats: Int) {
    /** Coordinates that all confetti anchor positions are measured against. */
    var root: LayoutCoordinates? = null

    /** Coordinates of the kassa slot. */
    var slot: LayoutCoordinates? = null

    /** Coordinates of the kassa window. */
    var win: LayoutCoordinates? = null

    /** Coordinates of the paper that seat and gift centres are measured in. */
    var paper: LayoutCoordinates? = null

    /** Coordinates of the gift. */
    var gift: LayoutCoordinates? = null

    /** Coordinates of each seat. */
    val seats = arrayOfNulls<LayoutCoordinates>(seats)

    /** Seat centre x positions in paper coordinates. */
    val seatWinX = FloatArray(seats)

    /** Seat centre y positions in paper coordinates. */
    val seatWinY = FloatArray(seats)

    /** True once the seat centres have been resolved in paper coordinates. */
    var seatsInWin = false
        private set

    /** Centre of [c] in paper coordinates, or null when the paper or [c] is missing or detached. */
    private fun inPaper(c: LayoutCoordinates?): Offset? {
        val p = paper ?: return null
        if (!p.isAttached) return null
        val src = c ?: return null
        if (!src.isAttached) return null
        // The centre is half the source size in its own coordinates, mapped into the paper.
        return p.localPositionOf(src, Offset(src.size.width / 2f, src.size.height / 2f))
    }

    /**
     * Resolves the centres of the first [count] seats in paper coordinates.
     * Returns false as soon as a seat or the paper is missing or detached.
     */
    fun resolveSeatsInWin(count: Int): Boolean {
        // Clamped to the array size, so a larger count cannot overrun; zero or negative resolves
        // nothing yet still succeeds.
        for (i in 0 until count.coerceAtMost(seats.size)) {
            // An early exit keeps seats already written and leaves seatsInWin unchanged.
            val p = inPaper(seats[i]) ?: return false
            seatWinX[i] = p.x
            seatWinY[i] = p.y
        }
        seatsInWin = true
        return true
    }

    /**
     * Pushes anchors to cf only when root, slot and window are all attached; otherwise it returns
     * without calling it.
     */
    fun resolve(cf: Confetti, density: Float) {
        val shell = root ?: return
        if (!shell.isAttached) return
        val s = slot ?: return
        if (!s.isAttached) return
        val w = win ?: return
        if (!w.isAttached) return
        val sPos = shell.localPositionOf(s, Offset.Zero)
        // The slot head spans the slot minus 16 dp on each side, 6 dp below its top; at density 2,
        // slot x 100 width 200 gives 132 to 268.
        val slotLeft = sPos.x + SLOT_HEAD_INSET * density
        val slotRight = sPos.x + s.size.width - SLOT_HEAD_INSET * density
        val slotY = sPos.y + SLOT_HEAD_Y * density
        val wPos = shell.localPositionOf(w, Offset.Zero)
        val gp = inPaper(gift)
        // Seats and gift: in-paper centre offset by the window origin; anything not attached
        // falls back to the middle of the slot head.
        val seatX = FloatArray(seats.size)
        // Sized to every seat, not a resolved count, and allocated fresh on each call.
        val seatY = FloatArray(seats.size)
        for (i in seats.indices) {
            val p = inPaper(seats[i])
            seatX[i] = if (p != null) wPos.x + p.x else (slotLeft + slotRight) / 2f
            seatY[i] = if (p != null) wPos.y + p.y else slotY
        }
        cf.resolve(ConfettiAnchors(
            slotLeft, slotRight, slotY,
            giftX = if (gp != null) wPos.x + gp.x else (slotLeft + slotRight) / 2f,
            giftY = if (gp != null) wPos.y + gp.y else slotY,
            seatX = seatX,
            seatY = seatY,
        ))
    }

    private companion object {
        const val SLOT_HEAD_Y = 6f
        const val SLOT_HEAD_INSET = 16f
    }
}
