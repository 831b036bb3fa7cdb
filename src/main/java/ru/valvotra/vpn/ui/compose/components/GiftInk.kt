/*
 * Holds shared drawing data for a gift picture in a 64×64 local box: strokes, a glow brush, spark
 * positions and sizes, a bow and a sparkle shape. The glow and sparkle are built around the origin
 * at unit size, so drawing them elsewhere takes a translate and scale.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import ru.valvotra.vpn.ui.compose.theme.brand

class GiftInk {
    val line = Stroke(width = 2f)
    val bowLine = Stroke(width = 2f, join = StrokeJoin.Round)
    // ореол: светлый центр, к краю — бренд-цвет, уходящий в прозрачность.
    val glow: Brush = Brush.radialGradient(
        0f to GiftLight.copy(alpha = 0.9f),
        0.45f to brand.copy(alpha = 0.45f),
        1f to brand.copy(alpha = 0f),
        center = Offset.Zero,
        radius = 1f,
    )
    /** Направления лучей, радианы, в локальной СК подарка (угол 0 = вправо, наверх = −90). */
    val rayAngle: FloatArray = floatArrayOf(-80f, -54f, -28f, -2f)
        .map { it * KASSA_PI / 180f }.toFloatArray()
    /** Позиции искр в локальном пространстве (коробка 64×64). */
    val sparkX = floatArrayOf(56f, 60f, 5f)
    /**
     * Parallel to sparkX and sparkSize: index i of all three arrays describes the same spark.
     */
    val sparkY = floatArrayOf(9f, 40f, 44f)
    val sparkSize = floatArrayOf(4.8f, 3.6f, 3.4f)
    val bow: Path = Path().apply {
        moveTo(32f, 23f)
        // Left loop of the bow; the right loop mirrors it about x = 32, so both loops meet at (32,
        // 23).
        cubicTo(29f, 16f, 21f, 16f, 21f, 20.4f); cubicTo(21f, 24.8f, 26.5f, 23f, 32f, 23f); close()
        moveTo(32f, 23f)
        cubicTo(35f, 16f, 43f, 16f, 43f, 20.4f); cubicTo(43f, 24.8f, 37.5f, 23f, 32f, 23f); close()
    }
    val sparkle = Path().apply {
        // Four tips at distance 1 on the axes with inner corners at ±0.26, so scaling by a spark
        // size makes that size the tip radius.
        moveTo(0f, -1f); lineTo(0.26f, -0.26f); lineTo(1f, 0f); lineTo(0.26f, 0.26f)
        lineTo(0f, 1f); lineTo(-0.26f, 0.26f); lineTo(-1f, 0f); lineTo(-0.26f, -0.26f); close()
    }
}
