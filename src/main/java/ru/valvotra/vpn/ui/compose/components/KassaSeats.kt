/*
 * Draws the seat counter for SuccessModalData and the tiles that fly into its cells. kassaSlots
 * maps the last KASSA_SLOTS seats to a new-arc index or -1. KassaSeatsBox lays out the "before →
 * after" row with a rolling drum, the cell row and a caption, while KassaFlyingSeats draws the
 * flying tiles on its own canvas. Every animated part reads scene.clock() against the landing
 * times in scene.seatLand inside graphicsLayer or draw blocks, so they move in step. Each new cell
 * writes its placement into scene.anchors.seats, and the flight canvas draws nothing until those
 * anchors resolve.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.brand
import kotlin.math.sin

// Счётчик мест для устройств и летящие в ячейки новые места.

/** Сколько ячеек показывает ряд мест. */
internal const val KASSA_SLOTS = 10

private val Ink2 = Color(0xFFE8EEEA)
private val SeatsFrom = Color(0xFFAEB8B2)
private val SeatsLabel = Color(0xFFC9D1CC)
/**
 * Icon colour on lit, brand-filled cells and on the flying tiles.
 */
private val LitInk = Color(0xFF02140B)

/** Сколько мест добавлено (не больше KASSA_SLOTS - 1); для прочих данных — 0. */
fun newSeatsOf(data: SuccessModalData): Int = when (data) {
    is SuccessModalData.SeatsAdded ->
        (data.seatsAfter - data.seatsBefore).coerceIn(0, KASSA_SLOTS - 1)
    else -> 0
}

/** Сколько дуг уже приземлилось к [t]: каждая даёт плавный вклад от 0 до 1. */
private fun litCount(t: Float, land: FloatArray): Float = land.fold(0f) { n, arrive ->
    n + outCubic(span(t, arrive, 220f))
}

/** Ячейки для последних [KASSA_SLOTS] мест: номер новой дуги или -1 для места,
 *  которое было и раньше. */
fun kassaSlots(before: Int, after: Int): List<Int> {
    // Capped at KASSA_SLOTS - 1, so at most nine of the ten cells are new. If after < before, this
    // is 0 and every cell gets -1.
    val added = (after - before).coerceIn(0, KASSA_SLOTS - 1)
    // Covers at most KASSA_SLOTS seat positions ending just below after. With before=3, after=6,
    // seats 0..5 become [-1,-1,-1,0,1,2]. With before=0, after=12, added is capped to 9, seats
    // 2..11 become [-1,0,1,…,8], and the result is empty when after <= 0.
    return ((after - KASSA_SLOTS).coerceAtLeast(0) until after).map { seat ->
        (seat - (after - added)).takeIf { it in 0 until added } ?: -1
    }
}

/** Блок мест: «было → стало» с барабаном, ряд ячеек и подпись. */
@Composable
internal fun KassaSeatsBox(before: Int, after: Int, scene: KassaScene) {
    val density = LocalDensity.current.density
    // The ink is remembered per density, so it is rebuilt only when density changes.
    val ink = remember(density) { KassaSeatInk(density) }
    Column(
        Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .drawBehind {
                // Soft brand glow centred at the top edge, with a radius of 0.8 of the block
                // width, drawn under the dashed border.
                drawRect(
                    Brush.radialGradient(
                        listOf(
                            brand.copy(alpha = 0.09f),
                            brand.copy(alpha = 0f)
                        ), Offset(size.width / 2f, 0f), size.width * 0.8f
                    )
                )
                drawRoundRect(
                    brand.copy(alpha = 0.3f),
                    cornerRadius = CornerRadius(12.dp.toPx()), style = ink.dash
                )
            }
            .semantics(mergeDescendants = true) {
                // Children clear their own semantics, so the merged node reads as this single
                // description.
                contentDescription =
                    "Мест было $before, стало $after"
            }
            .padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            Modifier.fillMaxWidth().height(38.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                before.toString(), Modifier.clearAndSetSemantics {},
                color = SeatsFrom, softWrap = false, maxLines = 1,
                style = kassaText(32f, 38f, FontWeight.ExtraBold, true, -1f)
            )
            // The arrow fades and slides in over 260, starting 220 before the first landing time,
            // or before impactMs when there are no arcs.
            Canvas(
                Modifier.width(26.dp).height(12.dp).graphicsLayer {
                    // Стрелка проявляется чуть раньше первой посадки.
                    val show = outCubic(
                        span(
                            scene.clock().toFloat(),
                            (if (scene.seatLand.isNotEmpty()) {
                                scene.seatLand[0]
                            } else {
                                scene.impactMs
                            }) - 220f, 260f
                        )
                    )
                    // The slide goes from -6 dp to 0 and is multiplied by density to get pixels.
                    alpha = show; translationX = mix(-6f, 0f, show) * density
                }
            ) {
                // The canvas is treated as 30 units wide. The shaft runs at y=7 from x=2 to x=26,
                // and the head is a chevron from (20,2) through the tip (26,7) to (20,12).
                val u = size.width / 30f
                val s = Stroke(u * 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                drawLine(
                    Ink2, Offset(u * 2f, u * 7f), Offset(u * 26f, u * 7f), u * 2f,
                    StrokeCap.Round
                )
                drawPath(Path().apply {
                    moveTo(u * 20f, u * 2f)
                    lineTo(u * 26f, u * 7f)
                    lineTo(u * 20f, u * 12f)
                }, Ink2, style = s)
            }
            // Shows the new count through a drum that scrolls one number per landed arc.
            SeatsRoll(before, after, scene)
        }
        // Ряд ячеек под числами: новые места загораются по мере посадки дуг.
        Row(
            Modifier.padding(top = 16.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top
        ) {
            // Cells share the row width through weight without filling, and each is capped at 22
            // dp by SeatSlot.
            kassaSlots(before, after).forEach { index ->
                SeatSlot(index, scene, ink, Modifier.weight(1f, fill = false))
            }
        }
        Text(
            "мест для устройств",
            Modifier.fillMaxWidth().padding(top = 8.dp).clearAndSetSemantics {},
            color = SeatsLabel, style = kassaText(12f, 16f, FontWeight.Normal),
            textAlign = TextAlign.Center, maxLines = 1
        )
    }
}

/** Барабан с новыми числами мест: сдвигается вверх по мере посадки дуг. */
@Composable
private fun SeatsRoll(before: Int, after: Int, scene: KassaScene) {
    // The window is 38 dp high, the same as one number line, and twice as wide once after reaches
    // 10 so two or more digits fit.
    val density = LocalDensity.current.density
    Box(
        Modifier.width(if (after >= KASSA_SLOTS) 42.dp else 21.dp).height(38.dp)
            .clipToBounds(), contentAlignment = Alignment.TopStart
    ) {
        // An unbounded wrapContentHeight lets the column of numbers grow past the 38 dp window,
        // and clipToBounds hides the overflow.
        Column(
            modifier = Modifier.wrapContentHeight(Alignment.Top, unbounded = true).graphicsLayer {
                // The offset is (38 - lit·38) dp. At lit=0 the column sits one line below the
                // window, so nothing shows. At lit=1 before+1 fills it, and at lit=2 the column
                // moves up one line to before+2.
                translationY =
                    (38f - litCount(scene.clock().toFloat(), scene.seatLand) * 38f) * density
            }.testTag("success_seats_drum"), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the new numbers are listed, and the list is empty when after <= before.
            for (seat in (before + 1)..after) {
                Text(
                    seat.toString(), Modifier.height(38.dp).clearAndSetSemantics {},
                    color = brand, softWrap = false, maxLines = 1, style = kassaText(
                        32f, 38f, FontWeight.ExtraBold, true, -1f,
                        brand.copy(alpha = 0.45f)
                    )
                )
            }
        }
    }
}

/**
 * Index -1 draws a seat that already existed, with a phone icon. A new-arc index records its
 * placement for the flight and stays a dashed outline until the clock reaches its landing time,
 * then fills with brand colour.
 */
@Composable
private fun SeatSlot(index: Int, scene: KassaScene, ink: KassaSeatInk, modifier: Modifier) {
    Box(
        modifier.widthIn(max = 22.dp).fillMaxWidth().height(32.dp)
            .then(
                if (index >= 0) {
                    // The flight canvas aims tile j at this stored placement.
                    Modifier.onPlaced { scene.anchors.seats[index] = it }
                        .testTag(SuccessTags.seatNest(index))
                } else {
                    Modifier
                }
            ).graphicsLayer {
                // Ячейка слегка сплющивается в момент посадки своей дуги.
                if (index in scene.seatLand.indices) {
                    val k = scene.clock().toFloat()
                    // land eases over 320 from the cell's landing time, and pop follows
                    // sin(KASSA_PI·land).
                    val land = outCubic(span(k, scene.seatLand[index], 320f))
                    val pop = sin(KASSA_PI * land)
                    // At pop=1 the cell becomes 1.16 wide and 0.86 high, giving a brief squash.
                    scaleX = 1f + pop * 0.16f
                    scaleY = 1f - pop * 0.14f
                }
            }.drawBehind {
                val r = CornerRadius(7.dp.toPx())
                // The cell lights only if seatLand has an entry for it and the clock has passed
                // that entry. Cells without an entry stay dashed.
                val lit = index in scene.seatLand.indices && scene.clock().toFloat() >= scene.seatLand[index]
                when {
                    index < 0 -> {
                        drawRoundRect(brand.copy(alpha = 0.12f), cornerRadius = r)
                        drawRoundRect(brand.copy(alpha = 0.3f), cornerRadius = r, style = ink.thin)
                        phone(brand.copy(alpha = 0.75f), ink)
                    }

                    lit -> {
                        // The halo extends 3 dp beyond the cell on every side and has a larger 10
                        // dp corner, so it reads as a glow.
                        drawRoundRect(
                            brand.copy(alpha = 0.35f),
                            Offset(-3.dp.toPx(), -3.dp.toPx()),
                            Size(size.width + 6.dp.toPx(), size.height + 6.dp.toPx()),
                            cornerRadius = CornerRadius(10.dp.toPx())
                        )
                        drawRoundRect(brand, cornerRadius = r)
                        phone(LitInk, ink)
                    }

                    else -> {
                        drawRoundRect(
                            Color.White.copy(alpha = 0.35f), cornerRadius = r,
                            style = ink.dash
                        )
                    }
                }
            })
}

private fun DrawScope.phone(
    color: Color,
    ink: KassaSeatInk
) {
    // The icon is drawn on a 12×18 unit grid centred in the cell. ox and oy are the grid's
    // top-left corner.
    val u = ink.unit; val ox = (size.width - 12f * u) / 2f; val oy = (size.height - 18f * u) / 2f
    // The body outline is 9×16 units, inset 1.5 units from the left and 1 unit from the top of the
    // grid.
    drawRoundRect(
        color,
        Offset(ox + 1.5f * u, oy + 1f * u),
        Size(9f * u, 16f * u),
        cornerRadius = CornerRadius(2f * u),
        style = ink.phone
    )
    // The short bar from x=5 to x=7 at y=14 sits near the bottom of the body.
    drawLine(
        color,
        Offset(ox + 5f * u, oy + 14f * u),
        Offset(ox + 7f * u, oy + 14f * u),
        1.8f * u,
        StrokeCap.Round
    )
}

/** Новые места летят плитками сверху к своим ячейкам по кубической кривой. */
@Composable
internal fun KassaFlyingSeats(seats: Int, scene: KassaScene, modifier: Modifier) {
    // With no new seats there is nothing to fly, so no canvas is emitted.
    if (seats <= 0) return
    val density = LocalDensity.current.density
    val ink = remember(density) { KassaSeatInk(density) }
    Canvas(modifier.testTag("success_seats_flight")) {
        val k = scene.clock().toFloat()
        val land = scene.seatLand
        // Рисуем только от вылета первой плитки до посадки последней.
        if (land.isEmpty() || k < land.first() - Kassa.SEAT_FLIGHT_MS || k > land.last()) return@Canvas
        // The cached target anchors are used when ready. Otherwise resolution is retried each
        // frame, and the frame is skipped if it fails.
        if (!scene.anchors.seatsInWin && !scene.anchors.resolveSeatsInWin(seats)) return@Canvas
        run {
            // Bounded by land.size so land[j] stays in range.
            val count = seats.coerceAtMost(land.size)
            for (j in 0 until count) {
                // local runs from 0 at launch to 1 at land[j]. Halfway through the flight, at k =
                // land[j] - SEAT_FLIGHT_MS/2, it is 0.5.
                val local = (k - (land[j] - Kassa.SEAT_FLIGHT_MS)) / Kassa.SEAT_FLIGHT_MS
                // Tiles not yet launched or already landed are skipped.
                if (local <= 0f || local >= 1f) continue
                // Launch points sit 12 dp apart, centred on the canvas and 22 dp above its top.
                // With seats=3 they are at -12, 0 and +12 dp from the centre.
                val gx = size.width / 2f + (j - (seats - 1) / 2f) * 12f * density
                val gy = -22f * density
                val ex = scene.anchors.seatWinX[j]; val ey = scene.anchors.seatWinY[j]
                val q = inOutCubic(local); val q1 = 1f - q
                // Both start controls share gx and both end controls share ex, so x eases straight
                // from gx to ex.
                val fx =
                    q1 * q1 * q1 * gx + 3f * q1 * q1 * q * gx + 3f * q1 * q * q * ex + q * q * q * ex
                // The first control lies 70 dp below the launch point and the second 54 dp above
                // the cell, so the tile drops, swings and settles onto the cell from above.
                val fy =
                    q1 * q1 * q1 * gy + 3f * q1 * q1 * q * (gy + 70f * density) + 3f * q1 * q * q * (ey - 54f * density) + q * q * q * ey
                val dir = if (ex > gx) 1f else -1f
                // The tilt is 84·q·(1-q), which is zero at both ends and peaks at 21° when q=0.5.
                // It leans toward the side the cell is on.
                val rotDeg = 84f * q1 * dir * q
                // The tile grows from 0.8 to 1 over the first third of the flight, plus a sine
                // bump of up to 0.14.
                val scale = mix(0.8f, 1f, (local * 3f).coerceAtMost(1f)) + sin(KASSA_PI * local) * 0.14f
                // Rotation and scale act about the tile's centre, because the tile is drawn around
                // the translated origin.
                withTransform({
                    translate(fx, fy)
                    rotate(rotDeg, Offset.Zero)
                    scale(scale, scale, Offset.Zero)
                }) {
                    // Плитка в том же виде, что и загоревшаяся ячейка.
                    val w = 22f * density; val h = 32f * density
                    // The halo sits 4 dp beyond the 22×32 dp tile, matching the lit cell's size
                    // and 7 dp corner below.
                    drawRoundRect(
                        brand.copy(alpha = 0.3f),
                        Offset(-w / 2f - 4f * density, -h / 2f - 4f * density),
                        Size(w + 8f * density, h + 8f * density),
                        cornerRadius = CornerRadius(11f * density)
                    )
                    drawRoundRect(
                        brand, Offset(-w / 2f, -h / 2f), Size(w, h),
                        cornerRadius = CornerRadius(7f * density)
                    )
                    val u = ink.unit
                    // Uses the same body offsets as phone(), shifted so the 12×18 grid is centred
                    // on the origin. The bottom bar is not drawn here.
                    drawRoundRect(
                        LitInk, Offset(-6f * u + 1.5f * u, -9f * u + 1f * u),
                        Size(9f * u, 16f * u), cornerRadius = CornerRadius(2f * u),
                        style = ink.phone
                    )
                }
            }
        }
    }
}
