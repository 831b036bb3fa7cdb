package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Shared paints for confetti: the piece palette, the curl stroke, the spark halo and star, and the
 * slot flash.
 */
class ConfettiInk(density: Float) {
    /**
     * Piece color indices must lie in 0..6, or the lookup throws.
     */
    val palette = arrayOf(
        Color(0xFF00FFA3),
        Color(0xFF5CFFC6),
        Color(0xFFB8FFE4),
        Color(0xFFFFFFFF),
        Color(0xFF00C27A),
        Color(0xFFF4D58D),
        Color(0xFFEFE3B0),
    )

    /** Stroke for the curl pieces. */
    val curl = Stroke(width = 1.9f * density)

    /**
     * Its radius equals SPRITE_HALF, so the halo reaches full transparency exactly at the edge of
     * the circle drawSpark draws.
     */
    val halo = Brush.radialGradient(
        0f to Color.White.copy(alpha = 0.9f),
        0.25f to Color(0xFFA0FFDC).copy(alpha = 0.4f),
        1f to Color(0xFF00FFA3).copy(alpha = 0f),
        center = Offset.Zero,
        radius = SPRITE_HALF,
    )

    /** A four-point star, never larger than the sprite. */
    val star = Path().apply {
        // A radius of 31 stays inside SPRITE_HALF (32), so the star never pokes out of the halo.
        val r = 31f
        // Control points near the centre pinch the sides into four narrow points.
        val c = 2.6f
        moveTo(0f, -r)
        quadraticTo(c, -c, r, 0f)
        quadraticTo(c, c, 0f, r)
        quadraticTo(-c, c, -r, 0f)
        quadraticTo(-c, -c, 0f, -r)
        close()
    }

    /** The slot flash gradient at unit radius; stretched per slot at draw time. */
    val flash = Brush.radialGradient(
        0f to Color(0xFFEBFFF7).copy(alpha = 0.95f),
        0.2f to Color(0xFF78FFCD).copy(alpha = 0.72f),
        0.52f to Color(0xFF00FFA3).copy(alpha = 0.22f),
        1f to Color(0xFF00FFA3).copy(alpha = 0f),
        center = Offset.Zero,
        radius = 1f,
    )

    companion object {
        // The engine divides piece width by this to get the spark scale.
        const val SPRITE_HALF = 32f
    }
}
