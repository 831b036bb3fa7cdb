/*
 * Draws the payment-method cards and small icons of the subscription sheet. methodFace clips to a
 * shape and paints the background chosen by drawFace, which layers cssLinear gradients and
 * ellipseGlow highlights, then adds a sheen, a hairline border and a top edge light. shadowPaint
 * builds a framework Paint whose shadow softShadow draws under the card, while selectionRing and
 * dashedFrame outline the card's bounds. CheckBadge and PlusCircle scale a 24-unit icon grid into
 * their square box, and MethodDigits and PrimaryChip render text through sheetText.
 */
package ru.valvotra.vpn.ui.compose.subscription

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import ru.valvotra.vpn.ui.compose.theme.InterFont

val LaneBrand = Color(0xFF00FFA3)
val LaneSheet = Color(0xFF0A0D0B)
val TBankYellow = Color(0xFFFFDD2D)
val BankCapWhite = Color.White.copy(alpha = 0.96f)
val LaneZinc400 = Color(0xFFA1A1AA)
private val CheckInk = Color(0xFF02140B)

val LaneCardWidth = 120.dp
val LaneCardHeight = 76.dp
val LaneCardCorner = 14.dp
val LaneCardShape = RoundedCornerShape(LaneCardCorner)
val LaneGap = 6.dp

val GroupIconWidth = 13.dp

// Лицо способа оплаты, стеклянный блик и тонкая рамка с бликом кромки сверху.
fun Modifier.methodFace(face: MethodFace, shape: Shape, corner: Dp): Modifier =
    this.clip(shape).drawBehind {
        // Layers are painted in order, so the face goes first and the sheen, border and edge light
        // each sit on top of it.
        drawFace(face)
        // Стеклянный блик по диагонали 160°, гаснущий к 35 % градиента.
        cssLinear(160f, listOf(0f to Color.White.copy(alpha = 0.12f), 0.35f to Color.White.copy(alpha = 0f)))
        // The local corner below shadows the Dp parameter, so from here on corner is in pixels.
        val stroke = 1.dp.toPx()
        val corner = corner.toPx()
        // The rectangle is inset by half a stroke so the whole line stays inside the clip, and its
        // radius shrinks by the same amount to stay concentric with the shape; with a 14dp corner
        // and density 2 the stroke is 2px and the radius is 27px.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.06f),
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(corner - stroke / 2f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
        )
        // Светлая кромка у верхнего края между скруглениями.
        drawLine(
            color = Color.White.copy(alpha = 0.16f),
            start = Offset(corner, stroke / 2f),
            end = Offset(size.width - corner, stroke / 2f),
            strokeWidth = stroke,
        )
    }

/**
 * Every case first fills the whole rectangle with a gradient, and some add one or two glows; glow
 * centres are fractions of the card size, so values like -0.05 or 1.1 put the centre just outside
 * the card.
 */
private fun DrawScope.drawFace(face: MethodFace) {
    when (face) {
        MethodFace.SBER -> {
            cssLinear(
                128f,
                listOf(
                    0f to Color(0xFF08622C),
                    0.45f to Color(0xFF0C7A3B),
                    0.75f to Color(0xFF0B7F6C),
                    1f to Color(0xFF0F6FA0),
                ),
            )
            // Arguments are centre x and y, width and height as fractions of the size, then
            // colour, peak alpha and the gradient stop where the glow fades out.
            ellipseGlow(-0.05f, 1.1f, 0.6f, 0.8f, Color(0xFFCEE83A), 0.22f, 0.6f)
        }
        MethodFace.TBANK -> {
            cssLinear(135f, listOf(0f to Color(0xFF232323), 1f to Color(0xFF121212)))
            ellipseGlow(1f, 0f, 0.8f, 1.3f, TBankYellow, 0.2f, 0.62f)
        }
        MethodFace.VTB -> {
            cssLinear(
                130f,
                listOf(0f to Color(0xFF0A2784), 0.55f to Color(0xFF1236AE), 1f to Color(0xFF2656D8)),
            )
        }
        MethodFace.ALFA -> {
            cssLinear(
                130f,
                listOf(0f to Color(0xFFAE1219), 0.55f to Color(0xFFD8231B), 1f to Color(0xFFEE4636)),
            )
        }
        MethodFace.OTHER -> {
            cssLinear(135f, listOf(0f to Color(0xFF27312C), 1f to Color(0xFF171D1A)))
        }
        MethodFace.NONE -> {
            cssLinear(135f, listOf(0f to Color(0xFF1C2420), 1f to Color(0xFF111613)))
        }
        MethodFace.SBP -> {
            cssLinear(135f, listOf(0f to Color(0xFF221D4E), 1f to Color(0xFF15122F)))
            ellipseGlow(-0.05f, 1.1f, 0.6f, 0.9f, Color(0xFFF9B429), 0.16f, 0.6f)
            ellipseGlow(1.05f, -0.05f, 0.7f, 0.95f, Color(0xFF0698D6), 0.26f, 0.6f)
        }
        MethodFace.OURS -> {
            cssLinear(135f, listOf(0f to Color(0xFF10301F), 1f to Color(0xFF08150F)))
            ellipseGlow(1f, 0f, 0.8f, 1.1f, LaneBrand, 0.18f, 0.6f)
        }
    }
}

// Линейный градиент с углом в духе CSS: линия градиента проходит через центр
// и её длина покрывает весь прямоугольник.
private fun DrawScope.cssLinear(angleDeg: Float, stops: List<Pair<Float, Color>>) {
    // The angle follows CSS: 0° points up and angles turn clockwise, so dx is the sine and dy is
    // the negated cosine because screen y grows downward.
    val rad = Math.toRadians(angleDeg.toDouble())
    val dx = sin(rad).toFloat()
    val dy = (-cos(rad)).toFloat()
    // half is the rectangle's half-extent along the gradient direction, so the end points reach
    // the farthest corners; for 120×76 at 135°, half is about 69.3, giving a start near (11, -11)
    // and an end near (109, 87).
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The stops are spread into the vararg form of linearGradient, so each pair keeps its own
    // offset.
    drawRect(
        Brush.linearGradient(
            *stops.toTypedArray<Pair<Float, Color>>(),
            start = Offset(cx - dx * half, cy - dy * half),
            end = Offset(cx + dx * half, cy + dy * half),
        ),
    )
}

// Эллиптическое свечение: круглый радиальный градиент радиуса по высоте,
// растянутый по x вокруг центра до нужной ширины.
private fun DrawScope.ellipseGlow(cx: Float, cy: Float, w: Float, h: Float, color: Color, alpha: Float, at: Float) {
    val px = size.width * cx
    val py = size.height * cy
    val rw = size.width * w
    val rh = size.height * h
    // A zero or negative radius would break the width-to-height ratio below, so the glow is
    // skipped.
    if (rw <= 0f || rh <= 0f) return
    // A circle of radius rh stretched by sx along x becomes an ellipse rw wide; for 120×76 with w
    // 0.8 and h 1.1, rw is 96, rh is 83.6 and sx is about 1.15.
    val sx = rw / rh
    val canvas = drawContext.canvas
    // The size is captured so it can be put back together with the canvas state, leaving no
    // lasting change for later layers.
    val saved = size
    canvas.save()
    try {
        // Scaling around (px, py) keeps the glow centre fixed while the horizontal axis stretches.
        drawContext.transform.scale(sx, 1f, Offset(px, py))
        // Прямоугольник в локальных координатах, который после масштаба
        // покрывает весь холст.
        drawRect(
            Brush.radialGradient(
                0f to color.copy(alpha = alpha),
                at to color.copy(alpha = 0f),
                center = Offset(px, py),
                radius = rh,
            ),
            topLeft = Offset(px - px / sx, 0f),
            size = Size(size.width / sx, size.height),
        )
    } finally {
        // Restoring in finally keeps save and restore balanced even if drawing throws.
        canvas.restore()
        drawContext.size = saved
    }
}

// Прозрачная краска, которая рисует только тень.
fun Density.shadowPaint(blur: Dp, dy: Dp, shade: Color): Paint =
    androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        // A transparent fill keeps the shape itself invisible, so only the shadow layer shows.
        color = Color.Transparent.toArgb()
        setShadowLayer(
            blur.toPx(),
            0f,
            dy.toPx(),
            shade.toArgb(),
        )
    }

/**
 * The shadow layer is a framework Paint feature, so the rounded rectangle is drawn on the native
 * canvas over the full draw area; the paint is expected to come from shadowPaint.
 */
fun DrawScope.softShadow(corner: Dp, paint: Paint) {
    drawContext.canvas.nativeCanvas.drawRoundRect(
        0f, 0f, size.width, size.height,
        corner.toPx(), corner.toPx(), paint,
    )
}

/**
 * Three layers reach outward from the card: a glow, a brand fill 4dp beyond the edge, then a
 * sheet-coloured fill 2dp beyond it. This leaves a 2dp brand ring with a 2dp gap, and because the
 * sheet fill also covers the card area, the card must be drawn after this.
 */
fun DrawScope.selectionRing(corner: Dp) {
    val radius = corner.toPx()
    val gap = 4.dp.toPx()
    val ringStroke = 2.dp.toPx()
    // Свечение вокруг кольца выбора.
    drawContext.canvas.nativeCanvas.drawRoundRect(
        -gap, -gap, size.width + gap, size.height + gap,
        radius + gap, radius + gap,
        androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
            color = Color.Transparent.toArgb()
            setShadowLayer(10.dp.toPx(), 0f, 0f, LaneBrand.copy(alpha = 0.3f).toArgb())
        },
    )
    // Each radius grows by the same distance as its rectangle, so the outlines stay concentric
    // with the card corner.
    drawRoundRect(
        color = LaneBrand,
        topLeft = Offset(-gap, -gap),
        size = Size(size.width + gap * 2, size.height + 2f * gap),
        cornerRadius = CornerRadius(radius + gap),
    )
    drawRoundRect(
        color = LaneSheet,
        topLeft = Offset(-ringStroke, -ringStroke),
        size = Size(size.width + 2f * ringStroke, size.height + 2f * ringStroke),
        cornerRadius = CornerRadius(radius + ringStroke),
    )
}

/**
 * The dashed border is inset by half its width to stay inside the bounds, with 4dp dashes and 3dp
 * gaps.
 */
fun DrawScope.dashedFrame(corner: Dp, width: Dp, color: Color) {
    val stroke = width.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2f, stroke / 2f),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(corner.toPx()),
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        ),
    )
}

@Composable
fun CheckBadge(modifier: Modifier = Modifier) {
    // Бейдж-галочка с вырезом цвета листа вокруг круга.
    Canvas(modifier = modifier.size(20.dp)) {
        // This circle is 2dp larger than the badge, so it spills past the canvas and cuts a ring
        // into whatever lies beneath.
        drawCircle(LaneSheet, radius = size.minDimension / 2f + 2.dp.toPx())
        drawCircle(LaneBrand)
        // The check is laid out on a 24-unit grid scaled to 11dp; ox serves both axes because the
        // canvas is square, so at density 1 a unit is about 0.46px and the offset is 4.5px.
        val s = 11.dp.toPx()
        val sx = s / 24f
        val ox = (size.width - s) / 2f
        val path = androidx.compose.ui.graphics.Path().apply {
            moveTo(ox + 5f * sx, ox + 12.5f * sx)
            lineTo(ox + 9.5f * sx, ox + 17f * sx)
            lineTo(ox + 19f * sx, ox + 7.5f * sx)
        }
        // The stroke width is 3.2 grid units, so it scales with the icon, and round caps and joins
        // soften the two segments.
        drawPath(
            path = path,
            color = CheckInk,
            style = androidx.compose.ui.graphics.drawscope.Stroke(
                width = 3.2f * sx,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            ),
        )
    }
}

val PlusInk = Color(0xFF08120D)

@Composable
fun PlusCircle(boxSize: Dp, iconSize: Dp, strokeWidth: Float, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(boxSize)) {
        drawCircle(color)
        // Координаты креста в сетке 24×24, отцентрованной в квадрате.
        val s = iconSize.toPx()
        val u = s / 24f
        val o = (size.width - s) / 2f
        val stroke = strokeWidth * u
        // Both bars run from unit 5 to unit 19 and cross at 12, the centre of the grid.
        drawLine(
            color = PlusInk,
            start = Offset(o + 12f * u, o + 5f * u),
            end = Offset(o + 12f * u, o + 19f * u),
            strokeWidth = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
        drawLine(
            color = PlusInk,
            start = Offset(o + 5f * u, o + 12f * u),
            end = Offset(o + 19f * u, o + 12f * u),
            strokeWidth = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
    }
}

// Две точки маски перед цифрами, каждая со своим межбуквенным интервалом.
@Composable
fun MethodDigits(digits: String, size: Int, index: Int, modifier: Modifier = Modifier) {
    val text = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold, fontFamily = InterFont, letterSpacing = (-0.6).sp)) { append("\u00B7\u00B7".first()) }
        withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold, fontFamily = InterFont, letterSpacing = 1.4.sp)) { append("\u00B7\u00B7".last()) }
        // The digits are appended without a span, so they take the sheetText style passed to Text.
        append(digits)
    }
    // softWrap off and a single line keep the masked number from breaking across lines.
    Text(
        text = text,
        modifier = modifier,
        color = Color.White,
        softWrap = false,
        maxLines = 1,
        style = sheetText(size, index, FontWeight.Bold, opticalFill = true),
    )
}

/**
 * This hairline width is added to the chip padding so the text clears the 1dp border.
 */
private val CHIP_HAIR = 1.dp

// Чип «ОСНОВНОЙ»: тёмная подложка и тонкая белая рамка.
@Composable
fun PrimaryChip(fontSize: Float, index: Int, sheetSize: Float, padding: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.testTag("subscription_primary_chip").clip(RoundedCornerShape(4.dp)).drawBehind {
            drawRect(Color.Black.copy(alpha = 0.26f))
            val stroke = 1.dp.toPx()
            drawRoundRect(
                color = Color.White.copy(alpha = 0.26f),
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(size.width - stroke, size.height - stroke),
                cornerRadius = CornerRadius(4.dp.toPx() - stroke / 2f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
        }.padding(
            horizontal = padding + CHIP_HAIR,
            vertical = 2.dp + CHIP_HAIR,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "ОСНОВНОЙ",
            color = Color.White,
            softWrap = false,
            maxLines = 1,
            style = sheetText(8, index, FontWeight.ExtraBold, letterSpacing = sheetSize.sp).copy(fontSize = fontSize.sp),
        )
    }
}
