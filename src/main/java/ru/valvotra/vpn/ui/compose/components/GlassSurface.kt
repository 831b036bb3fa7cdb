package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Почти непрозрачная тёмная база поверхности; белые отсветы дают
 * градиент и кромки. Размытия (frosted-glass) нет.
 */
private val SURFACE_BASE = Color(0xF50D120F)

@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 32.dp,
    elevation: Dp = 50.dp,
    content: @Composable () -> Unit,
) {
    // One shape feeds the shadow, fill, gradient and border, so all of them share the same
    // corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Верхняя кромка: линия на 0.5dp от верха, с отступом cornerRadius по краям.
    val topEdge: DrawScope.() -> Unit = remember(cornerRadius) {
        {
            // Inset by cornerRadius at each end, so the line stays on the straight part of the top
            // edge. At y = 0.5dp, a 1dp stroke spans 0..1dp.
            drawLine(
                color = Color(0x2600FFA3),
                start = Offset(cornerRadius.toPx(), 0.5.dp.toPx()),
                end = Offset(size.width - cornerRadius.toPx(), 0.5.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
    // Modifier order sets paint order: shadow, base fill, gradient, border, then the top line, all
    // beneath content. clipToBounds clips content to the rectangle, not the rounded shape.
    Box(
        modifier = modifier
            .shadow(elevation, shape)
            .background(SURFACE_BASE, shape)
            // белый отсвет сверху, сходящий на нет книзу
            .background(
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.04f), Color.Transparent)),
                shape,
            )
            // тонкая светлая кромка-монтаж по всему периметру
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
            // верхняя кромка поверх фона
            .drawBehind(topEdge)
            .clipToBounds(),
    ) { content() }
}
