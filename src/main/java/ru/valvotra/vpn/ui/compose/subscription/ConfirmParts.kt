/*
 * Builds the confirmation step of a payment sheet in Compose: a header with an animated back
 * button, the pay button, a small caption and an offer note with two tappable links. The pay
 * button has two looks. When enabled or loading it gets a gradient, a shadow and a top highlight;
 * otherwise it is dim and flat. It shows a spinner while loading and passes a tap to onPay only
 * when press.armed is true. PayLogo picks a mark, ink and height for the button from the payment
 * type. The private colors at the bottom are shared by every composable here.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType

@Composable
internal fun ConfirmHeader(
    title: String,
    onBack: () -> Unit,
) {
    // One interaction source feeds both the clickable box and the pressed-state flow, so the scale
    // and tint react to the same touch that fires onBack.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // While pressed, the inner circle shrinks to 92% over 120 ms, and on release it animates back
    // to full size with the same easing.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = tween(120, easing = sheetEaseOutExpo),
        label = "confirm_back_press",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer 48 dp box is the touch target. indication is null, so the scale and tint are
        // the only press feedback. Start alignment keeps the 32 dp circle flush with the left
        // edge.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(
                    interactionSource = src,
                    indication = null,
                    role = Role.Button,
                    onClick = onBack,
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The scale is applied in the graphics layer before the background and border, so the
            // whole circle shrinks as one. The fill alpha rises from 0.05 to 0.09 while pressed.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .background(
                        Color.White.copy(alpha = if (pressed) 0.09f else 0.05f),
                        CircleShape,
                    )
                    .border(
                        1.dp,
                        Color.White.copy(alpha = 0.10f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    modifier = Modifier.size(16.dp),
                    tint = Zinc300,
                )
            }
        }
        // weight(1f) gives the column the row's remaining width. Both lines are single-line with
        // no wrapping, so a long title is clipped rather than making the 48 dp row taller.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 2.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "ПОДТВЕРЖДЕНИЕ",
                color = Zinc500,
                softWrap = false,
                maxLines = 1,
                style = sheetText(10, 13, FontWeight.Bold, letterSpacing = 2.sp),
            )
            Text(
                title,
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                style = sheetText(16, 20, FontWeight.SemiBold, letterSpacing = (-0.2).sp),
            )
        }
    }
}

/**
 * Nulls drop parts of the button: a null amountRub hides the price, a null logoType hides the
 * mark, and a null caption leaves one centered row. Disabled and loading together still render the
 * active look.
 */
@Composable
internal fun ConfirmPayButton(
    label: String,
    amountRub: Int?,
    logoType: NewPaymentType?,
    enabled: Boolean,
    loading: Boolean,
    caption: PayCaption? = null,
    onPay: () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // Loading counts as active, so the brand styling stays while the spinner shows. Clicks still
    // use enabled && !loading. For example, enabled=false with loading=true draws the gradient but
    // takes no taps.
    val active = enabled || loading
    val bg = if (active) {
        Modifier.background(Brush.verticalGradient(listOf(Brand, BrandDeep)), shape)
    } else {
        Modifier.background(Color.White.copy(alpha = 0.06f), shape)
    }
    // The press state is created here because both armedPress and the click lambda below read it.
    val press = rememberPressArm(PAY_ARM_MS, true)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .then(
                if (active) {
                    // The shadow is drawn only in the active state, tinted brand green at 30% for
                    // both ambient and spot light.
                    Modifier.shadow(
                        elevation = 12.dp,
                        shape = shape,
                        ambientColor = Brand.copy(alpha = 0.30f),
                        spotColor = Brand.copy(alpha = 0.30f),
                    )
                } else {
                    Modifier
                },
            )
            .then(bg)
            .drawBehind {
                // Светлая линия-блик у верхнего края активной кнопки
                if (active) {
                    // The highlight is inset 20 dp from each side and sits half a dp below the top
                    // edge. On a 300 dp-wide button it runs from 20 dp to 280 dp.
                    val insetPx = 20.dp.toPx()
                    val yPx = 0.5.dp.toPx()
                    drawLine(
                        color = Color.White.copy(alpha = 0.40f),
                        start = Offset(insetPx, yPx),
                        end = Offset(size.width - insetPx, yPx),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
            }
            .clip(shape)
            .armedPress(press)
            .clickable(
                enabled = enabled && !loading,
                role = Role.Button,
            ) {
                // When press.armed is false at click time, the tap is dropped and onPay is not
                // called.
                if (press.armed) onPay()
            },
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner fully replaces the label, logo and amount.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
                color = if (active) PayInk else Zinc500,
            )
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // With a caption, the main row is fixed at 22 dp so that both lines fit inside the
                // 58 dp button. The logo also switches to its compact height.
                Row(
                    modifier = if (caption != null) Modifier.height(22.dp) else Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = label,
                        color = if (active) PayInk else Zinc500,
                        softWrap = false,
                        maxLines = 1,
                        style = sheetText(14, 18, FontWeight.ExtraBold, letterSpacing = 1.sp),
                    )
                    logoType?.let { PayLogo(it, caption != null) }
                    // The amount is rendered as the number followed by the ruble sign, so 299
                    // becomes "299 ₽", using tabular digits.
                    amountRub?.let {
                        Text(
                            text = "${it} ₽",
                            color = if (active) PayInk else Zinc500,
                            softWrap = false,
                            maxLines = 1,
                            style = sheetText(17, 22, FontWeight.Bold, tabular = true),
                        )
                    }
                }
                // The name takes the remaining width and ends in an ellipsis when too long. The
                // unweighted tail is always shown in full. Both use the caption style with its
                // size raised from 10 to 10.5 sp.
                caption?.let { c ->
                    val capStyle = sheetText(10, 13, FontWeight.SemiBold, letterSpacing = 0.1.sp)
                        .copy(fontSize = 10.5.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            c.name,
                            modifier = Modifier.weight(1f),
                            color = (if (active) PayInk else Zinc500).copy(alpha = 0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = capStyle,
                        )
                        c.tail?.let {
                            Text(
                                it,
                                color = (if (active) PayInk else Zinc500).copy(alpha = 0.72f),
                                softWrap = false,
                                maxLines = 1,
                                style = capStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Логотип способа оплаты на кнопке; для карты ничего не рисуется.
 * Компактная высота — когда под кнопкой есть подпись.
 */
@Composable
private fun PayLogo(type: NewPaymentType, compact: Boolean) {
    val mark = newMark(type)
    if (mark == PayMark.CARD) return
    // SBP keeps its native colors, and every other non-card mark is drawn in dark ink.
    val ink = if (mark == PayMark.SBP) MarkInk.NATIVE else MarkInk.DARK
    PaymentMark(
        mark,
        ink,
        if (compact) MarkHeights.payCompact(mark) else MarkHeights.payWide(mark),
    )
}

/**
 * Renders a single muted, bold line at 9 sp that never wraps.
 */
@Composable
internal fun PaymentCaption(text: String) {
    Text(
        text = text,
        color = Zinc500,
        softWrap = false,
        maxLines = 1,
        style = sheetText(9, 12, FontWeight.Bold, letterSpacing = 1.sp),
    )
}

/**
 * The two links are the only spans with annotations, so a tap on the plain text matches neither
 * tag and does nothing.
 */
@Composable
internal fun OfferNote(
    onShowLicense: () -> Unit,
    onShowPrivacy: () -> Unit,
) {
    // Ссылки различаются по тегу аннотации в точке нажатия.
    val annotated = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = Zinc500,
                fontSize = 10.sp,
            ),
        ) {
            append(
                "Нажимая кнопку «Оплатить», вы принимаете условия ",
            )
        }

        // The annotation opened here spans only the link text, because pop() closes it before the
        // plain connecting text is appended.
        pushStringAnnotation(tag = "LICENSE", annotation = "license")
        withStyle(
            SpanStyle(
                color = Brand,
                fontSize = 10.sp,
            ),
        ) {
            append("Лицензионного соглашения")
        }
        pop()

        withStyle(
            SpanStyle(
                color = Zinc500,
                fontSize = 10.sp,
            ),
        ) {
            append(" и даете согласие на ")
        }

        // This second annotation covers only the privacy link text and does not overlap the
        // license range.
        pushStringAnnotation(tag = "PRIVACY", annotation = "privacy")
        withStyle(
            SpanStyle(
                color = Brand,
                fontSize = 10.sp,
            ),
        ) {
            append("обработку персональных данных")
        }
        pop()
    }

    // Each tap queries both tags at the tapped character offset. A range of start=end=offset
    // returns the annotations that cover that character. Since the link ranges are disjoint, at
    // most one callback fires per tap.
    ClickableText(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        ),
        onClick = { offset ->
            annotated.getStringAnnotations(tag = "LICENSE", start = offset, end = offset)
                .firstOrNull()
                ?.let { onShowLicense() }
            annotated.getStringAnnotations(tag = "PRIVACY", start = offset, end = offset)
                .firstOrNull()
                ?.let { onShowPrivacy() }
        },
    )
}

// ---------- Colors ----------

private val Brand = Color(0xFF00FFA3)
/**
 * BrandDeep is the lower stop of the active pay button's vertical gradient, under Brand at the
 * top.
 */
private val BrandDeep = Color(0xFF00DF8F)
/**
 * Zinc300 tints the back arrow icon in the header.
 */
private val Zinc300 = Color(0xFFD4D4D8)
/**
 * Zinc500 is the muted color for the header eyebrow, inactive button content, the caption and the
 * offer note's plain text.
 */
private val Zinc500 = Color(0xFF71717A)
/**
 * PayInk is the near-black used for text and the spinner on the active brand-green button.
 */
private val PayInk = Color(0xFF020503)
