/*
 * Renders the payment-method picker of the subscription sheet: a caption row with a count, then a
 * horizontally scrolling lane. The lane holds a group of saved method cards, then a divider, then
 * a group of template cards for new payment types. MethodChoice draws the caption and passes its
 * arguments on to MethodLane. MethodLane writes the placed coordinates of the lane, the new group
 * and each card into a remembered LaneGeometry, and reads them back to scroll the chosen card into
 * view when the choice changes from outside the lane. A tap sets geometry.placedKey before calling
 * onPick, so the scroll effect that the new key starts returns early and does not move a lane the
 * user just touched.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType

private const val NEW_KEY_PREFIX = "new:"

/**
 * Horizontally scrolling lane of saved and new payment method cards.
 * Once [ready], the chosen card is scrolled into view.
 */
@Composable
internal fun MethodLane(
    saved: List<PaymentMethod>,
    primaryId: Int?,
    newTypes: List<NewPaymentType>,
    choice: LaneChoice?,
    ready: Boolean,
    onPick: (LaneChoice) -> Unit,
) {
    // The bleed serves twice: laneBleed widens the row past the parent's padding, and the same
    // amount comes back as start and end padding. The first card therefore lines up with the
    // parent's content while the scroll area reaches the edge.
    val bleed = LocalSheetBleed.current
    val density = LocalDensity.current
    // Its viewportSize and maxValue feed the scroll target and the clamp in the effect below.
    val scroll = rememberScrollState()

    // Placed coordinates of the lane, its groups and cards.
    val geometry = remember { LaneGeometry() }

    // Paddings in px for the scroll target.
    val padPx = with(density) { bleed.toPx() }
    val newMarginPx = with(density) { NewGroupMargin.toPx() }
    val savedEdgePx = with(density) { SavedEdge.toPx() }

    // Null when nothing is chosen. Cards compare keys, not choice objects, to decide which one is
    // selected.
    val key = choice?.key

    // Scroll the chosen card into view when it was not picked in the lane itself.
    LaunchedEffect(key, ready) {
        if (!ready) return@LaunchedEffect
        val target = key ?: return@LaunchedEffect
        // Equal after a tap in the lane, because onClick sets placedKey before onPick changes the
        // key. Also equal when this key was already scrolled to. Either way, nothing moves.
        if (target == geometry.placedKey) return@LaunchedEffect
        // Wait a frame before reading the placed geometry.
        withFrameNanos { }
        // A null target ends the effect before placedKey is set. The key is then not marked as
        // placed, and the next change of key or ready tries again.
        val to = geometry.target(target, scroll.viewportSize, padPx, newMarginPx, savedEdgePx)
            ?: return@LaunchedEffect
        // Keeps the target inside the scroll range: a target of -20 becomes 0, and one past
        // maxValue stops at maxValue.
        val clamped = to.coerceIn(0, scroll.maxValue)
        // True only while no key has been placed yet, which means this is the first positioning
        // after the lane became ready.
        val settle = geometry.placedKey == null
        geometry.placedKey = target
        // The first anchor jumps; later ones animate.
        if (settle) {
            scroll.scrollTo(clamped)
        } else {
            scroll.animateScrollTo(clamped)
        }
    }

    // Modifier order matters here. laneBleed is outermost so the scrolling row is measured wider
    // than its parent. onPlaced and padding come after horizontalScroll, so they apply to the
    // scrolled content and move with the offset. The end padding adds LaneTail beyond the bleed
    // after the last card.
    Row(
        modifier =
            Modifier
                .laneBleed(bleed)
                .testTag("subscription_method_lane")
                .horizontalScroll(scroll)
                .onPlaced { geometry.content = it }
                .padding(start = bleed, top = 8.dp, end = LaneTail + bleed, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The saved group and its divider appear only when saved methods exist. The new group is
        // always composed, even for an empty newTypes, which leaves just its caption.
        if (saved.isNotEmpty()) {
            // Picks the singular label only for exactly one method. This is not plural(), so 21
            // saved methods still get the plural label.
            val savedLabel = if (saved.size == 1) "СОХРАНЁННЫЙ · СРАЗУ" else "СОХРАНЁННЫЕ · СРАЗУ"
            LaneGroup(label = savedLabel, dashed = false) {
                for (method in saved) {
                    // The key comes from method.id. Two methods with the same id would share one
                    // key: the later card overwrites the earlier geometry entry, and both cards
                    // show as selected.
                    val chosen = LaneChoice.Saved(method.id)
                    // placedKey is set before onPick on purpose. When the parent passes the new
                    // choice back, the effect sees a key equal to placedKey and leaves the scroll
                    // where the user tapped.
                    SavedMethodCard(
                        method = method,
                        primary = primaryId != null && method.id == primaryId,
                        selected = key == chosen.key,
                        onClick = {
                            geometry.placedKey = chosen.key
                            onPick(chosen)
                        },
                        modifier = Modifier.onPlaced { geometry.cards[chosen.key] = it },
                    )
                }
            }
            LaneDivider()
        }
        // The group's placed coordinates are recorded so the scroll target can use them with
        // NewGroupMargin.
        LaneGroup(label = "НОВЫЙ · ЧЕРЕЗ БАНК", dashed = true, modifier = Modifier.onPlaced { geometry.newGroup = it }) {
            for (type in newTypes) {
                val chosen = LaneChoice.New(type)
                // Follows the same pattern as saved cards: a per-type key, and placedKey set
                // before onPick so a tap does not cause a scroll.
                NewMethodCard(
                    type = type,
                    selected = key == chosen.key,
                    onClick = {
                        geometry.placedKey = chosen.key
                        onPick(chosen)
                    },
                    modifier = Modifier.onPlaced { geometry.cards[chosen.key] = it },
                )
            }
        }
    }
}

/**
 * The payment method section: a caption row with the lane count, then the
 * [MethodLane] below it.
 */
@Composable
internal fun MethodChoice(
    saved: List<PaymentMethod>,
    primaryId: Int?,
    choice: LaneChoice?,
    ready: Boolean,
    onPick: (LaneChoice) -> Unit,
    newTypes: List<NewPaymentType>,
) {
    // Spacer, caption row and lane are emitted straight into the caller's layout. They stack only
    // if the caller lays its children out vertically.
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        PaymentCaption(text = "ЧЕМ ОПЛАТИТЬ")
        // Counts the full lists. For 1 saved and 4 new types it reads "1 сохранённый · 4 новых".
        Text(
            text = laneCount(saved.size, newTypes.size),
            color = LaneZinc400,
            softWrap = false,
            maxLines = 1,
            style = sheetText(size = 10, lineHeight = 12, weight = FontWeight.SemiBold),
        )
    }
    // The argument order differs from MethodChoice's own parameter order: newTypes moves to third
    // place.
    MethodLane(saved, primaryId, newTypes, choice, ready, onPick)
}

/** What the caption row says the chosen card is. */
internal fun payCaptionOf(choice: LaneChoice?, saved: List<PaymentMethod>): PayCaption? =
    when (choice) {
        is LaneChoice.Saved ->
            saved.firstOrNull { it.id == choice.id }?.let {
                // A Saved choice whose id is no longer in saved yields null, just as when there is
                // no choice.
                PayCaption(paymentMethodLabel(it))
            }
        is LaneChoice.New ->
            PayCaption(
                newMethodName(choice.type),
                " — через банк, сохранится",
            )
        null -> null
    }

/** The caption-row count: "1 сохранённый · 4 новых". */
internal fun laneCount(saved: Int, fresh: Int): String = buildString {
    // The saved part is left out entirely at zero. The new part is always written, so zero new
    // types gives "0 новых" (0 % 10 is 0, which falls to the many form).
    if (saved > 0) {
        append("$saved ${plural(saved, "сохранённый", "сохранённых", "сохранённых")} · ")
    }
    append("$fresh ${plural(fresh, "новый", "новых", "новых")}")
}

/** Russian plural form: one / few / many. */
private fun plural(n: Int, one: String, few: String, many: String): String =
    when {
        // One form: n ending in 1 except teens, as in 1, 21 and 101. For 11 or 111, n % 100 is 11,
        // so they fall through to many.
        n % 10 == 1 && n % 100 != 11 -> one
        // Few form: endings 2 to 4 outside the teens, such as 3 or 24. For 12, n % 10 is 2 but n %
        // 100 is 12, so it falls to many. Both callers pass the same word for few and many.
        n % 10 in 2..4 && (n % 100 !in 10..19) -> few
        else -> many
    }

/**
 * Widens the content by [bleed] on both sides and shifts it left by [bleed],
 * so it runs past the parent's padding while reporting the parent's width.
 * Unbounded widths are measured unchanged.
 */
fun Modifier.laneBleed(bleed: Dp): Modifier =
    layout { measurable, constraints ->
        if (!constraints.hasBoundedWidth) {
            // Unbounded width, for example inside another horizontal scroll, is measured and
            // placed as is. Adding the bleed to an infinite maxWidth would overflow.
            val placeable = measurable.measure(constraints)
            return@layout layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
        }
        val out = bleed.roundToPx()
        // Example: with a parent maxWidth of 1000 px and a bleed of 48 px, the content is 1096 px
        // wide.
        val width = constraints.maxWidth + out * 2
        // Equal min and max force exactly that width, whatever the content would prefer.
        val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
        // Reports only the parent's width, so the extra 2 × out px does not push siblings or the
        // parent. Placing at -out lets the content stick out by out px on each side, and
        // placeRelative mirrors this in right-to-left layouts.
        layout(constraints.maxWidth, placeable.height) {
            placeable.placeRelative(-out, 0)
        }
    }

/** A captioned group: the caption above a row of cards. */
@Composable
private fun LaneGroup(
    label: String,
    dashed: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The cards receive a RowScope with 8 dp between them, 14 dp below the caption.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GroupCaption(text = label, dashed = dashed)
        Row(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    }
}

/** Group caption: a small icon and the label in a 12 dp row. */
@Composable
private fun GroupCaption(
    text: String,
    dashed: Boolean,
) {
    // The fixed 12 dp height keeps both group captions the same height, whichever icon they draw.
    Row(
        modifier = Modifier.height(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon: a gradient chip for the saved group, a dashed frame for the new one.
        Canvas(modifier = Modifier.size(width = GroupIconWidth, height = 9.dp)) {
            val radius = CornerRadius(2.5.dp.toPx())
            // The dashed frame is used for the new group and the gradient chip for the saved
            // group.
            if (dashed) {
                dashedFrame(2.5.dp, 1.2.dp, Color.White.copy(alpha = .55f))
            } else {
                drawRoundRect(
                    brush = Brush.linearGradient(listOf(Color(0xFF0C7A3B), Color(0xFF0F6FA0))),
                    cornerRadius = radius,
                )
                // Draws a 1 dp highlight along the top edge. It is inset by the corner radius at
                // both ends so it stays on the straight part, and centered 0.5 dp down so the
                // stroke covers 0 to 1 dp.
                drawLine(
                    Color.White.copy(alpha = .25f),
                    Offset(radius.x, 0.5.dp.toPx()),
                    Offset(size.width - radius.x, 0.5.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
        Text(
            text = text,
            color = LaneZinc400,
            softWrap = false,
            maxLines = 1,
            style = sheetText(size = 9, lineHeight = 12, weight = FontWeight.Bold, letterSpacing = 1.sp),
        )
    }
}

/**
 * The hairline between the saved and new groups: vertical, as tall as a
 * group, fading out toward both ends.
 */
@Composable
private fun LaneDivider() {
    // Padding comes before width, so the divider takes 27 dp across, but the background is painted
    // only on the inner 1 dp by LaneGroupHeight area. The gradient is fully clear at both ends and
    // 22% white from a quarter to four fifths of the height.
    Box(
        modifier =
            Modifier
                .padding(horizontal = 13.dp)
                .width(1.dp)
                .height(LaneGroupHeight)
                .testTag("subscription_lane_divider")
                .background(
                    Brush.verticalGradient(
                        0f to Color.White.copy(alpha = 0f),
                        .25f to Color.White.copy(alpha = .22f),
                        .8f to Color.White.copy(alpha = .22f),
                        1f to Color.White.copy(alpha = 0f),
                    ),
                ),
    )
}

/**
 * The frame shared by lane cards: fixed size, soft shadow, press scale,
 * radio-button semantics, the method face, and the selection ring and
 * check badge when selected.
 *
 * [overlay] is drawn last, above the face and the badge.
 */
@Composable
private fun MethodCardFrame(
    face: MethodFace,
    selected: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered and handed to selectable, so pressed reflects touches on this card only and
    // survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Eases the scale to 0.96 while pressed and back to 1 on release, over 160 ms. With indication
    // set to null, this scale is the only press feedback.
    val scale by animateFloatAsState(
        targetValue = if (pressed) .96f else 1f,
        animationSpec = tween(durationMillis = 160, easing = sheetEaseOutExpo),
        label = "method_card_press",
    )
    Box(
        modifier =
            modifier
                .size(LaneCardWidth, LaneCardHeight)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }.drawWithCache {
                    // The shadow paint is built in the cache block rather than on every draw pass.
                    val softShadowPaint = shadowPaint(10.dp, 6.dp, Color.Black.copy(alpha = .36f))
                    onDrawBehind {
                        // The shadow is drawn first and the ring over it, both behind the face
                        // drawn by the inner box.
                        softShadow(CardRadius, softShadowPaint)
                        if (selected) selectionRing(CardRadius)
                    }
                }.semantics { contentDescription = description }
                .selectable(
                    selected = selected,
                    interactionSource = interaction,
                    indication = null,
                    role = Role.RadioButton,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The face fills the card, and the caller's content is laid out inside the face box, so it
        // sits on top of the face.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .methodFace(face, CardShape, CardRadius),
            content = content,
        )
        // Offset 7 dp right and 7 dp up, so the badge sticks out past the top-end corner of the
        // card.
        if (selected) {
            // Raised above the overlay.
            CheckBadge(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(7.dp, (-7).dp)
                    .zIndex(2f),
            )
        }
        // Composed last, and empty by default. Its own zIndex still decides stacking against the
        // check badge.
        overlay()
    }
}

/** A saved method's card; its description notes when it is the primary. */
@Composable
private fun SavedMethodCard(
    method: PaymentMethod,
    primary: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The description reads SAVED_WORD, then the method label, then ", основной" for the primary
    // method.
    val star = if (primary) ", основной" else ""
    MethodCardFrame(
        face = savedFaceOf(method),
        selected = selected,
        description = "$SAVED_WORD${paymentMethodLabel(method)}$star",
        onClick = onClick,
        modifier = modifier,
    ) {
        SavedCardText(method, primary)
    }
}

/** A saved method card without selection or press handling. */
@Composable
internal fun PaidMethodCard(
    method: PaymentMethod,
    modifier: Modifier = Modifier,
) {
    // Same size, shadow paint and face as a lane card, but without the scale layer, semantics,
    // selection ring or click handling, so it only displays a method.
    Box(
        modifier =
            modifier
                .size(LaneCardWidth, LaneCardHeight)
                .drawWithCache {
                    val softShadowPaint = shadowPaint(10.dp, 6.dp, Color.Black.copy(alpha = .36f))
                    onDrawBehind { softShadow(CardRadius, softShadowPaint) }
                },
    ) {
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .methodFace(savedFaceOf(method), CardShape, CardRadius),
        ) {
            // Passes primary as false, so this card never shows the primary chip.
            SavedCardText(method, primary = false)
        }
    }
}

/**
 * The text of a saved card: the bank cap or the type mark, the primary
 * chip, and the digits or the type name.
 */
@Composable
internal fun SavedCardText(method: PaymentMethod, primary: Boolean) {
    // bank may be null. A null bank switches the header below from the bank cap to the type mark,
    // and also drops the trailing mark.
    val bank = bankOf(method.methodType, method.issuerName)
    val face = savedFace(method.methodType, bank)
    val mark = markOf(method.methodType)
    // SBP shows the type name instead of digits.
    val digits = if (method.methodType == "sbp") null else methodDigits(method)
    // SpaceBetween keeps the header at the top and the digits row at the bottom of the
    // fixed-height card.
    Column(
        modifier = Modifier.fillMaxSize().padding(start = 11.dp, top = 9.dp, end = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                modifier = Modifier.defaultMinSize(minHeight = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A known bank shows its cap; otherwise the mark of the method type.
                if (bank != null) {
                    BankCap(
                        bank,
                        face,
                        sheetText(size = 9, lineHeight = 12, weight = FontWeight.ExtraBold, letterSpacing = 1.1.sp).copy(fontSize = 9.5.sp),
                    )
                } else {
                    // Without a mark, and for any type but bank_card, this row stays empty. Its 14
                    // dp minimum height still holds the layout in place.
                    mark?.let { PaymentMark(it, ink = MarkInk.NATIVE, height = MarkHeights.saved(it)) }
                    // Only a bank_card with no known bank gets the "КАРТА" label next to its mark.
                    if (method.methodType == "bank_card") {
                        Text(
                            text = "КАРТА",
                            color = BankCapWhite,
                            softWrap = false,
                            maxLines = 1,
                            style = sheetText(size = 9, lineHeight = 12, weight = FontWeight.ExtraBold, letterSpacing = 1.1.sp).copy(fontSize = 9.5.sp),
                        )
                    }
                }
            }
            if (primary) PrimaryChip(7.5f, 9, 0.9f, 4.dp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            if (digits != null) {
                // weight with fill set to false lets the digits shrink to make room for a trailing
                // mark, without stretching when there is space.
                MethodDigits(digits, 15, 19, Modifier.weight(1f, fill = false))
            } else {
                Text(
                    text = methodTypeName(method.methodType),
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = sheetText(size = 14, lineHeight = 18, weight = FontWeight.Bold, letterSpacing = (-0.1).sp),
                )
            }
            // The trailing mark appears only for a known bank. Without a bank, the mark is already
            // in the header, so this avoids drawing it twice.
            if (bank != null && mark != null) {
                PaymentMark(mark, ink = markInkOn(face, mark), height = MarkHeights.saved(mark), modifier = Modifier.padding(start = LaneGap))
            }
        }
    }
}

/**
 * A template card for a new payment type: a dashed inner frame, the "НОВЫЙ"
 * header, the type title with "через банк", and the type's mark.
 */
@Composable
private fun NewMethodCard(
    type: NewPaymentType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Face and mark both come from the type alone, and markInkOn then picks the ink of the mark
    // against that face.
    val face = newFace(type)
    val mark = newMark(type)
    // Each template card's description names the type and says that it goes through the bank and
    // is saved after payment.
    MethodCardFrame(
        face = face,
        selected = selected,
        description = "$NEW_WORD${type.displayTitle}, через банк, сохранится после оплаты",
        onClick = onClick,
        modifier = modifier,
        overlay = {
            // SBP cards carry the no-fee badge over the top edge.
            if (type == NewPaymentType.SBP) {
                // zIndex 1 is below the check badge's 2, so a selected SBP card shows its check
                // above the no-fee pill. The 10 dp inset and 7 dp lift make the pill sit across
                // the top edge.
                CardNoFeeBadge(
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(10.dp, (-7).dp)
                        .zIndex(1f),
                )
            }
        },
    ) {
        // Dashed frame inset 4 dp from the card edge.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .padding(4.dp)
                    .testTag("subscription_new_dash")
                    .drawBehind { dashedFrame(11.dp, 1.5.dp, Color.White.copy(alpha = .5f)) },
        )
        // Composed after the dashed frame box, so the text draws on top of the frame.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 11.dp, top = 9.dp, end = 10.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.height(16.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlusCircle(boxSize = 16.dp, iconSize = 10.dp, strokeWidth = 3f, color = Color.White)
                Text(
                    text = "НОВЫЙ",
                    color = Color.White,
                    softWrap = false,
                    maxLines = 1,
                    style = sheetText(size = 9, lineHeight = 11, weight = FontWeight.ExtraBold, letterSpacing = 1.2.sp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // weight with fill set to false lets a long title shrink and end in an ellipsis
                // while the mark at the end keeps its size.
                Column(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = type.displayTitle,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = sheetText(size = 14, lineHeight = 17, weight = FontWeight.Bold, letterSpacing = (-0.1).sp),
                    )
                    Text(
                        text = "через банк",
                        color = Color.White,
                        softWrap = false,
                        maxLines = 1,
                        style = sheetText(size = 9, lineHeight = 12, weight = FontWeight.SemiBold).copy(fontSize = 9.5.sp),
                    )
                }
                // New cards size the mark with MarkHeights.fresh, while saved cards use
                // MarkHeights.saved.
                PaymentMark(mark, ink = markInkOn(face, mark), height = MarkHeights.fresh(mark), modifier = Modifier.padding(start = LaneGap))
            }
        }
    }
}

/** The bank's cap text: yellow on the T-Bank face, white otherwise. */
@Composable
private fun BankCap(
    bank: MethodBank,
    face: MethodFace,
    style: TextStyle,
) {
    // The color follows the face, not the bank: only the TBANK face gets the yellow cap.
    Text(
        text = bank.cap,
        color = if (face == MethodFace.TBANK) TBankYellow else BankCapWhite,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}

/** The "no fee" pill worn over the SBP template card, with a brand-colored glow. */
@Composable
private fun CardNoFeeBadge(modifier: Modifier) {
    // A 50 percent corner on each side makes a pill whatever the badge's height.
    val badge = RoundedCornerShape(50)
    Box(
        modifier =
            modifier
                .drawWithCache {
                    val halo = shadowPaint(5.dp, 0.dp, LaneBrand.copy(alpha = .4f))
                    // The glow's corner radius is half the measured height, so it follows the
                    // pill's rounded ends. The cache block recomputes it when the size changes.
                    val radius = size.height.toDp() / 2
                    onDrawBehind { softShadow(radius, halo) }
                }.background(LaneBrand, badge)
                .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        // The text color is a fixed dark tone drawn on the LaneBrand fill.
        Text(
            text = "БЕЗ КОМИССИИ",
            color = Color(0xFF013320),
            softWrap = false,
            maxLines = 1,
            style = sheetText(size = 8, lineHeight = 9, weight = FontWeight.ExtraBold, letterSpacing = 0.1.em).copy(fontSize = 7.5.sp),
        )
    }
}

/** Extra end padding after the last card. */
private val LaneTail = 12.dp

/** Scroll-target margin for the new group. */
private val NewGroupMargin = 44.dp

/** Scroll-target edge inset for saved cards. */
private val SavedEdge = 17.dp

/** The height of a lane group; the divider spans it. */
private val LaneGroupHeight = 102.dp

private val CardShape = LaneCardShape
private val CardRadius = LaneCardCorner
/**
 * SAVED_WORD and NEW_WORD start the card content descriptions. Each already ends in ": ", so
 * labels are appended without a separator.
 */
const val SAVED_WORD = "Сохранённый: "
const val NEW_WORD = "Новый способ: "
