/*
 * Compose modifiers that paint shadows on the platform Canvas: two outer variants draw a
 * transparent shape whose Android shadow layer is the only visible output, and an inner variant
 * strokes a blurred outline clipped to the component. coloredShadow chooses between the rounded
 * outer variant and the inner one and maps its own parameters onto theirs. All of them draw in the
 * node's bounds at draw time, and nothing is cached between frames.
 */
package ru.valvotra.vpn.ui.compose.util

import android.graphics.BlurMaskFilter

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Outer shadow of a rounded rectangle filling the node, drawn behind the content.
 */
fun Modifier.advancedShadow(
    color: Color = Color.Black,
    alpha: Float = 1f,
    cornersRadius: Dp = 0.dp,
    shadowRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
): Modifier =
    drawBehind {
        // The alpha argument replaces the colour's own alpha instead of multiplying it: a colour
        // at alpha 0.5 with alpha = 0.2 gives a shadow at 0.2.
        val shadowColor = color.copy(alpha = alpha).toArgb()
        val transparentColor = color.copy(alpha = 0f).toArgb()
        drawIntoCanvas {
            val paint = Paint()
            val frameworkPaint = paint.asFrameworkPaint()
            // The fill is fully transparent, so only the shadow layer shows.
            frameworkPaint.color = transparentColor
            // With a zero radius no shadow layer is set and the call draws only the invisible
            // rectangle.
            if (shadowRadius > 0.dp) {
                frameworkPaint.setShadowLayer(
                    shadowRadius.toPx(),
                    offsetX.toPx(),
                    offsetY.toPx(),
                    shadowColor,
                )
            }
            it.drawRoundRect(
                left = 0f,
                top = 0f,
                right = this.size.width,
                bottom = size.height,
                radiusX = cornersRadius.toPx(),
                radiusY = cornersRadius.toPx(),
                paint = paint,
            )
        }
    }

/**
 * Square-cornered variant whose shadow uses the colour's own alpha. Note that offsetY comes before
 * offsetX in the positional order here.
 */
fun Modifier.advancedShadow(
    color: Color,
    blurRadius: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    offsetX: Dp = 0.dp,
): Modifier =
    drawBehind {
        val baseColor = color
        val shadowColor = baseColor.toArgb()
        val transparentColor = baseColor.copy(alpha = 0f).toArgb()
        drawIntoCanvas {
            val paint = Paint()
            val frameworkPaint = paint.asFrameworkPaint()
            frameworkPaint.color = transparentColor
            // Skipped at exactly zero, in which case nothing visible is drawn.
            if (blurRadius != 0.dp) {
                frameworkPaint.setShadowLayer(
                    blurRadius.toPx(),
                    offsetX.toPx(),
                    offsetY.toPx(),
                    shadowColor,
                )
            }
            it.drawRect(0f, 0f, size.width, size.height, paint)
        }
    }

/**
 * Content is drawn first, so the shadow lies over it and covers whatever is underneath its visible
 * band.
 */
fun Modifier.innerShadow(
    color: Color,
    blur: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    shapeRadius: Dp = 1000.dp,
): Modifier =
    drawWithContent {
        drawContent()

        val rect = Rect(Offset.Zero, size)
        val paint =
            Paint().apply {
                this.color = color
                isAntiAlias = true
            }

        drawIntoCanvas {
            val frameworkPaint = paint.asFrameworkPaint()

            // The blur spreads the stroke so that it can reach inside the clip.
            if (blur.toPx() > 0) {
                frameworkPaint.maskFilter = BlurMaskFilter(blur.toPx(), BlurMaskFilter.Blur.NORMAL)
            }

            val clipPath =
                Path().apply {
                    addRoundRect(
                        RoundRect(
                            left = rect.left,
                            top = rect.top,
                            right = rect.right,
                            bottom = rect.bottom,
                            cornerRadius = CornerRadius(shapeRadius.toPx()),
                        ),
                    )
                }

            // save and restore keep the clip from affecting anything drawn after this modifier.
            it.save()
            it.clipPath(clipPath)

            // A thick stroke around an enlarged, offset outline; the clip leaves only its inner edge visible.
            val shadowPath =
                Path().apply {
                    // The outline is grown by 100 raw pixels, not dp, on every side and moved by
                    // the offset. With the 100 px stroke centred on it, the stroke's inner edge
                    // sits 50 px outside the bounds when both offsets are zero, so only blur
                    // shows; with offsetX equal to 60 px, the left inner edge lands at 10 px
                    // inside, giving a 10 px band on that side.
                    addRoundRect(
                        RoundRect(
                            rect.left - 100 + offsetX.toPx(),
                            rect.top - 100 + offsetY.toPx(),
                            rect.right + 100 + offsetX.toPx(),
                            rect.bottom + 100 + offsetY.toPx(),
                            CornerRadius(shapeRadius.toPx()),
                        ),
                    )
                }

            // The stroke style is set after the clip path is built and only affects this drawPath.
            frameworkPaint.style = android.graphics.Paint.Style.STROKE
            frameworkPaint.strokeWidth = 100f

            it.drawPath(shadowPath, paint)
            it.restore()
        }
    }

/**
 * A coloured blurred shadow behind the content, or over its inner edge when inner is true.
 */
fun Modifier.coloredShadow(
    color: Color,
    alpha: Float = 0.2f,
    cornersRadius: Dp = 0.dp,
    shadowRadius: Dp = 20.dp,
    offsetY: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    inner: Boolean = false,
): Modifier =
    if (inner) {
        // The alpha is folded into the colour, replacing any alpha it already had, and
        // shadowRadius becomes the blur width. cornersRadius fills shapeRadius, so its 0.dp
        // default gives a square clip here instead of innerShadow's own 1000.dp default.
        innerShadow(color.copy(alpha = alpha), shadowRadius, offsetY, offsetX, cornersRadius)
    } else {
        // Passing alpha as a Float selects the rounded overload, which applies it when drawing.
        advancedShadow(color, alpha, cornersRadius, shadowRadius, offsetX, offsetY)
    }
