/*
 * Draws a subscription card that fades between an active and an inactive layout.
 * UnifiedPremiumCard owns the outer frame. It animates a glow alpha and a border colour from the
 * active flag, then passes its arguments, under different names, to ActiveCardContent or
 * InactiveCardContent inside a Crossfade. The active layout works out a bar fill from days left or
 * from an explicit progress value, counts down hours minute by minute in grace mode, and, when a
 * CardControl is given, takes seat numbers from it and shows a SeatsBlock. Both layouts load the
 * avatar through Coil with one shared crossfade transition, fall back to a person icon on error,
 * and can show a share code that is copied to the clipboard with a toast. Each coloredShadow call
 * is attached only when startEffectsOn(2) returns true.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.subscription.CardControl
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.brandDark
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.util.coloredShadow
import coil.transition.CrossfadeTransition
import coil.transition.Transition
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import ru.valvotra.vpn.ui.compose.subscription.InlineOrStacked
import ru.valvotra.vpn.ui.compose.subscription.SeatsBlock
import ru.valvotra.vpn.ui.compose.subscription.SubscriptionDatesDivider
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import android.content.Context
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ru.valvotra.vpn.ui.compose.utils.LucideIcons
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager

// This file holds part of the UnifiedPremiumCard code: the card entry point, which animates
// the glow and border and switches between the active and inactive card contents.

private val AppBlack = appBackground
/**
 * Together with AppBlack above, these aliases let the layouts name theme colours locally. Zinc500
 * comes from the theme's textSecondary, and the other Zinc values are fixed opaque colours.
 */
private val NeonEmerald = brand
private val EmeraldDark = brandDark
private val Zinc200 = Color(0xFFE4E4E7)
private val Zinc300 = Color(0xFFD4D4D8)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = textSecondary
private val Zinc600 = Color(0xFF52525B)

// Плавное появление аватара.
private val AvatarTransition: Transition.Factory = CrossfadeTransition.Factory()

/**
 * Both animateContentSize modifiers in ActiveCardContent use this spec. The footer and the seats
 * column therefore resize with the same 450 ms eased tween when the divider, the SeatsBlock or the
 * share block appears or disappears.
 */
private val controlGrowSpec: TweenSpec<IntSize> = tween(durationMillis = 450, easing = FastOutSlowInEasing)

/**
 * UnifiedPremiumCard: Единая карточка подписки.
 * Добавляет лёгкую подсветку и плавный переход между активным и неактивным состоянием.
 */
@Composable
fun UnifiedPremiumCard(
    active: Boolean,
    avatarUrl: String?,
    devicesCount: Int,
    devicesLimit: Int,
    daysLeft: Long,
    startDate: String,
    endDate: String,
    totalDays: Long,
    progress: Float = -1f,
    isTrial: Boolean = false,
    showHours: Boolean = false,
    hoursLeft: Long = 0,
    // Момент окончания подписки в миллисекундах.
    endInstantMs: Long = 0L,
    onRenew: () -> Unit,
    onSubscribe: () -> Unit,
    compact: Boolean = false,
    onCardClick: () -> Unit = {},
    shareCode: String? = null,
    control: CardControl? = null
) {
    // One duration drives both the glow alpha and the border colour, so they reach their targets
    // together. The content Crossfade below uses a shorter 300 ms, so the swapped content settles
    // before the frame finishes its change.
    val animDuration = 400
    
    // Основные анимации для перехода <Active> / <Inactive>
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(durationMillis = animDuration),
        label = "GlowAlpha"
    )
    
    // Interpolates between the two border colours whenever active flips. The value is read in the
    // border modifier further down, so each animation frame redraws the outline with the current
    // in-between colour.
    val borderColor by animateColorAsState(
        targetValue = if (active) Color(0x4D00FFA3) else Color(0x0DFFFFFF),
        animationSpec = tween(durationMillis = animDuration),
        label = "BorderColor"
    )
    
    // Decides whether the two coloredShadow calls below are attached at all. When it is false,
    // each run block returns the receiver unchanged through the else branch, so the chain
    // continues without a shadow.
    val effectsEnabled = startEffectsOn(2)

    // Modifier order matters here. Both shadows come before clip, so the rounded clip does not cut
    // them. The background, the glow drawn in drawBehind and the border come after clip and stay
    // inside the 24dp corners. Padding is applied last, so the 14dp inset moves only the children,
    // not the frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Тени рисуются, только когда эффекты включены.
            .run {
                // A black drop shadow with a constant alpha, shifted 15dp downward.
                if (effectsEnabled) coloredShadow(
                    color = Color.Black,
                    alpha = 0.4f,
                    offsetY = 15.dp,
                    shadowRadius = 35.dp
                ) else this
            }
            .run {
                // Scaled by the animated backgroundAlpha, so this glow rises from 0 to 0.15 as the
                // card becomes active and falls back to 0 when it becomes inactive. For example,
                // when backgroundAlpha is 0.5 mid-transition, the glow alpha is 0.075.
                if (effectsEnabled) coloredShadow(
                    color = NeonEmerald,
                    alpha = backgroundAlpha * 0.15f, // Свечение активируется только в актив-режиме
                    shadowRadius = 30.dp
                ) else this
            }
            .clip(RoundedCornerShape(24.dp))
            // Тёмный каркас карточки.
            .background(Color(0xFF0D120F))
            .drawBehind {
                // Рисуем подсветку (Neon Glow) диффузно
                if (backgroundAlpha > 0f) {
                    // drawBehind comes after background in the chain, so this gradient is painted
                    // over the dark fill but under the children. Brush.linearGradient without
                    // offsets runs from the top-left to the bottom-right of the drawn area. Both
                    // stops are multiplied by backgroundAlpha, reaching 0.12 and 0.02 when fully
                    // active. The draw is skipped entirely once the alpha is 0.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF10B981).copy(alpha = backgroundAlpha * 0.12f),
                                Color(0xFF00FFA3).copy(alpha = backgroundAlpha * 0.02f)
                            )
                        )
                    )
                }
            }
            .border(1.dp, borderColor, RoundedCornerShape(24.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The lambda must branch on isActive, not on active. During the 300 ms fade, Crossfade
        // also composes the outgoing state, and the lambda value keeps the old layout intact while
        // it fades out.
        Crossfade(
            targetState = active,
            animationSpec = tween(durationMillis = 300),
            label = "ContentFade"
        ) { isActive ->
            if (isActive) {
                // Arguments are renamed on the way in. startDate becomes dateDisplay, endDate
                // becomes daysDisplay, totalDays becomes totalDurationMs, showHours becomes
                // isGrace, hoursLeft and endInstantMs become graceHoursLeft and graceEndDate,
                // onCardClick becomes onOpenApps, and shareCode becomes referralCode. Keep these
                // pairings when changing either signature.
                ActiveCardContent(
                    userAvatarUrl = avatarUrl,
                    used = devicesCount,
                    limit = devicesLimit,
                    daysLeftCount = daysLeft,
                    dateDisplay = startDate,
                    daysDisplay = endDate,
                    totalDurationMs = totalDays,
                    overrideProgress = progress,
                    isTrial = isTrial,
                    isGrace = showHours,
                    graceHoursLeft = hoursLeft,
                    graceEndDate = endInstantMs,
                    onRenew = onRenew,
                    compact = compact,
                    onOpenApps = onCardClick,
                    referralCode = shareCode,
                    control = control
                )
            } else {
                // The inactive layout receives only the avatar, the seat counts, the subscribe and
                // card callbacks, compact and the share code. Dates, progress, grace data and
                // control are not passed, so changing them has no effect on this branch.
                InactiveCardContent(
                    avatarUrl = avatarUrl,
                    seatsUsed = devicesCount,
                    seatsTotal = devicesLimit,
                    onSubscribe = onSubscribe,
                    compact = compact,
                    onCardClick = onCardClick,
                    shareCode = shareCode
                )
            }
        }
    }
}


/**
 * Lays out the active card in order: a header with the avatar ring, status pill, seat pill and
 * renew button; a footer with the period label, remaining-time chip, progress bar and dates; the
 * SeatsBlock when control is non-null; and finally the share-code row. The whole column is
 * clickable and calls onOpenApps.
 */
@Composable
private fun ActiveCardContent(
    userAvatarUrl: String?,
    used: Int,
    limit: Int,
    daysLeftCount: Long,
    dateDisplay: String,
    daysDisplay: String,
    totalDurationMs: Long,
    overrideProgress: Float = -1f,
    isTrial: Boolean = false,
    isGrace: Boolean = false,
    graceHoursLeft: Long = 0L,
    graceEndDate: Long = 0L,
    onRenew: () -> Unit,
    compact: Boolean = false,
    onOpenApps: () -> Unit = {},
    referralCode: String? = null,
    // Управление местами; при null блок мест не показывается.
    control: CardControl? = null,
) {
    // Every size below has a compact and a regular value. Compact only shrinks text and spacing;
    // it does not hide any section.
    val txtSize = if (compact) 14.sp else 16.sp
    val txtLimit = if (compact) 9.sp else 10.sp
    val txtDate = if (compact) 9.sp else 10.sp

    val avSize = if (compact) 52.dp else 68.dp
    val avInnerSize = if (compact) 44.dp else 58.dp
    val padStart = if (compact) 8.dp else 12.dp
    val padBottom = if (compact) 10.dp else 16.dp
    val gap = if (compact) 6.dp else 10.dp
    val padFooter = if (compact) 6.dp else 10.dp

    // Badge sizes. The outer circle uses iconSizeBadge and the glowing dot inside it uses
    // dotSizeBadge. The negative offBadge shifts the circle up and to the left from the avatar
    // box's bottom-end corner.
    val iconSizeBadge = if (compact) 12.dp else 16.dp
    val dotSizeBadge = if (compact) 7.dp else 10.dp
    val offBadge = if (compact) (-3).dp else (-4).dp

    // This source is passed to the renew button's clickable below, so pressState reflects presses
    // on that button only. The card-wide click uses a separate source.
    val interaction = remember { MutableInteractionSource() }
    val pressState = interaction.collectIsPressedAsState()

    // Shrinks the renew button to 95% while it is pressed and restores it on release. No
    // animationSpec is given, so the default spring is used.
    val btnScale by animateFloatAsState(
        targetValue = if (pressState.value) 0.95f else 1f,
        label = "BtnScale"
    )

    // Controls every coloredShadow in this layout: the badge dot, the status pill, the renew
    // button, the progress fill and the bar's end dot.
    val showEffects = startEffectsOn(2)

    // Живой таймер grace: остаток часов пересчитывается от graceEndDate раз в минуту.
    var liveHoursLeft by remember { mutableLongStateOf(graceHoursLeft) }
    // The countdown starts only in grace mode with a positive end instant. Otherwise liveHoursLeft
    // keeps the graceHoursLeft seed, which the chip shows only when isGrace is true and
    // graceEndDate is 0. The remember above has no key, so a later graceHoursLeft value does not
    // replace the first seed.
    if (isGrace && graceEndDate > 0L) {
        // The loop runs right away on entry, so the graceHoursLeft seed is replaced on the first
        // frame. The loop restarts when graceEndDate changes and stops when this effect leaves
        // composition, either because isGrace turns false or the card is removed. The delay is
        // where cancellation lands.
        LaunchedEffect(graceEndDate) {
            while (true) {
                // Integer division truncates. With 5.5 hours left, 19,800,000 / 3,600,000 gives 5.
                // Once the end instant has passed, the difference is negative and coerceAtLeast
                // clamps it to 0.
                liveHoursLeft = ((graceEndDate - System.currentTimeMillis()) / 3_600_000L).coerceAtLeast(0L)
                // Updating once a minute keeps recompositions rare. Because the value is whole
                // hours, the chip can change up to a minute after the real hour boundary.
                delay(60_000L)
            }
        }
    }

    // A non-negative overrideProgress is used as given and is not clamped here; the clamp on
    // percentage below bounds the final result. The default -1 selects the derived value. Example:
    // daysLeftCount 10 and totalDurationMs 30 give 1 - 10/30 ≈ 0.67 elapsed.
    val progress = if (overrideProgress >= 0f) {
        overrideProgress
    } else {
        ((1f - daysLeftCount.toFloat() / totalDurationMs.toFloat()).coerceIn(0f, 1f))
    }

    // Converts elapsed progress into the remaining share that the bar fills. The example above
    // gives about 0.33, so the fill covers a third of the track. An override of 1.2 would give
    // -0.2, which is clamped to 0.
    val percentage = (1f - progress).coerceIn(0f, 1f)

    // A separate source used only for the card-wide click. With indication set to null, tapping
    // the card shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The renew button and the copy box have their own clickable modifiers. Those consume their
    // taps, so pressing them does not also call onOpenApps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null) { onOpenApps() }
    ) {
        // 1. Верхняя часть
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = padBottom),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // requiredSize fixes this box at avSize even when the incoming constraints are tighter.
        // The ring canvas, the inner avatar circle and the badge all share this box, with the
        // badge aligned to its bottom-end corner.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.requiredSize(avSize)) {
            Canvas(modifier = Modifier.requiredSize(avSize)) {
                // Draws a full 360° stroke whose sweep gradient is transparent except around 0.15
                // and 0.65 of the turn. This gives two bright arcs half a turn apart. The 2dp
                // stroke width is converted to pixels inside the draw scope.
                drawArc(
                    brush = Brush.sweepGradient(
                        0f to Color.Transparent,
                        0.15f to NeonEmerald.copy(0.5f),
                        0.3f to Color.Transparent,
                        0.5f to Color.Transparent,
                        0.65f to NeonEmerald.copy(0.5f),
                        0.8f to Color.Transparent,
                        1f to Color.Transparent
                    ),
                    style = Stroke(width = 2.dp.toPx()),
                    startAngle = 0f, sweepAngle = 360f, useCenter = false
                )
            }
            // The inner circle is smaller than the ring box (58 vs 68dp, or 44 vs 52dp in
            // compact), which leaves a gap between the avatar edge and the ring.
            Box(
                modifier = Modifier
                    .size(avInnerSize).clip(CircleShape).background(Color(0xFF030805)).border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A null URL skips the image request entirely and draws the person icon directly.
                if (userAvatarUrl != null) {
                    // This state is keyed on userAvatarUrl. Once an error sets it, the
                    // placeholder icon stays until a different URL is supplied.
                    var avatarLoadFailed by remember(userAvatarUrl) { mutableStateOf(false) }
                    if (avatarLoadFailed) {
                        // Uses the same icon, size and tint as the null-URL branch, so a failed
                        // load and a missing URL look the same.
                        Icon(
                            Icons.Default.Person,
                            null,
                            modifier = Modifier.size(32.dp),
                            tint = Color.White.copy(alpha = 0.4f)
                        )
                    } else {
                    // Аватар с собственным переходом; при ошибке загрузки показывается иконка-заглушка.
                    val context = LocalContext.current
                    // The request is rebuilt on each recomposition of this branch. The shared
                    // AvatarTransition fades the image in once it has loaded.
                    val request = ImageRequest.Builder(context)
                        .data(userAvatarUrl)
                        .transitionFactory(AvatarTransition)
                        .build()
                    // The image is scaled to 115%, shifted down 4dp and cropped, and the parent's
                    // circle clip trims the overflow. onError flips avatarLoadFailed, which swaps
                    // this branch for the icon on the next composition.
                    AsyncImage(
                        model = request,
                        contentDescription = "Avatar",
                        modifier = Modifier
                            .fillMaxSize()
                            .scale(1.15f)
                            .offset(y = 4.dp),
                        contentScale = ContentScale.Crop,
                        onError = { avatarLoadFailed = true },
                    )
                    }
                } else {
                    Icon(
                        Icons.Default.Person,
                        null,
                        modifier = Modifier.size(32.dp),
                        tint = Color.White.copy(alpha = 0.4f)
                    )
                }
            }
            // The badge is declared after the avatar, so it draws on top of it. Its app-background
            // fill and faint border outline the glowing dot inside.
            Box(
                modifier = Modifier
                    .size(iconSizeBadge).align(Alignment.BottomEnd).offset(offBadge, offBadge)
                    .clip(CircleShape).background(AppBlack).border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                val dotBase = Modifier.size(dotSizeBadge)
                // The optional glow is attached before clip, so the circle clip does not cut it
                // off.
                Box(
                    modifier = (if (showEffects) dotBase.coloredShadow(NeonEmerald, 0.6f, shadowRadius = 8.dp) else dotBase)
                        .clip(CircleShape)
                        .background(NeonEmerald)
                )
            }
        }
        Spacer(Modifier.width(padStart))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center
        ) {
            // Trial and active differ only in the label text and the three pill colours; the pill
            // layout is the same.
            val statusText = if (isTrial) "TRIAL" else "АКТИВЕН"
            val statusTextColor = if (isTrial) Color(0xFFFFB800) else NeonEmerald
            val statusBgColor = Color(if (isTrial) 0x26FFB800 else 0x2600FFA3)
            val statusBorderColor = Color(if (isTrial) 0x4DFFB800 else 0x4D00FFA3)

            // InlineOrStacked receives the PRO title and the status pill as two slots, with an 8dp
            // gap between them and a 4dp lineGap.
            InlineOrStacked(
                gap = 8.dp, lineGap = 4.dp, modifier = Modifier.padding(bottom = 6.dp),
                first = {
                    Text("PRO", color = Color.White, fontSize = txtSize, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                },
                second = {
                    val baseModifier = if (showEffects) Modifier.coloredShadow(statusTextColor, 0.1f, shadowRadius = 8.dp) else Modifier
                    Box(
                        modifier = baseModifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(statusBgColor)
                            .border(1.dp, statusBorderColor, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // softWrap false and maxLines 1 keep the status label on a single line.
                        Text(statusText, color = statusTextColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, softWrap = false, maxLines = 1)
                    }
                }
            )

            // При наличии seat-контроля числа мест берутся из него, иначе — из аргументов.
            val usedCount = control?.seats?.used ?: used
            // When control is non-null, its seat numbers replace the used and limit arguments. For
            // example, seats 2 of 5 show 2/5 whatever the arguments say. Without control, the
            // arguments are shown.
            val limitCount = control?.seats?.limit ?: limit
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x0DFFFFFF))
                    .border(1.dp, Color.White.copy(alpha=0.1f), RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pill shows the plain used/limit pair from the two values above, in the brand
                // colour and a monospace font.
                Text("$usedCount/$limitCount мест", color = brand, fontSize = txtLimit, fontWeight = FontWeight.Bold, fontFamily = jetBrainsMonoFont, letterSpacing = 1.sp, softWrap = false, maxLines = 1)
            }
        }
        // Scale is applied first in the chain, so the shadow, clip, background and label all
        // shrink together while the button is pressed.
        val btnModifier = Modifier.scale(btnScale)
        val finalBtnModifier = if (showEffects) {
            btnModifier.coloredShadow(NeonEmerald, 0.3f, shadowRadius = 15.dp)
        } else {
            btnModifier
        }

        // clickable uses the same interaction source that pressState collects, and that is what
        // drives btnScale. indication is null, so the scale is the only press feedback. Padding
        // comes after clickable, so the padded area is part of the tap target.
        Box(
            modifier = finalBtnModifier
                .clip(RoundedCornerShape(12.dp))
                .background(NeonEmerald)
                .clickable(interactionSource = interaction, indication = null) { onRenew() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label is drawn in the app background colour on the brand-coloured fill.
            Text("ПРОДЛИТЬ", color = AppBlack, fontSize = txtDate, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, softWrap = false, maxLines = 1)
        }
    }

        // Разделитель под шапкой карточки.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0x4D00FFA3))
                .testTag("subscription_card_head_line")
        )
        // gap sets the space between the head line and the footer. Further down, it also sets the
        // space on both sides of the share line.
        Spacer(Modifier.height(gap))

        // 2. Блок прогресс-бара: тёмная подложка с тонкой светлой рамкой.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x4D000000))
                .border(1.dp, Color(0x0AFFFFFF), RoundedCornerShape(12.dp))
                .animateContentSize(animationSpec = controlGrowSpec)
                .testTag("subscription_card_footer")
                .padding(padFooter)
        ) {
            // The label depends only on isTrial, while the chip text and colours below depend only
            // on isGrace. A trial in grace therefore shows the trial label together with the hours
            // chip.
            val labelTop = if (isTrial) "ПРОБНЫЙ ПЕРИОД" else "ТЕКУЩИЙ ПЕРИОД"
            // В grace остаток показывается в часах, иначе — в днях.
            val chipText = when {
                // Hours come from liveHoursLeft, the value the countdown updates, not from the
                // graceHoursLeft argument directly.
                isGrace -> "Осталось ${liveHoursLeft}ч"
                else -> "Осталось $daysLeftCount дн."
            }

            // The chip's text colour, background and border all switch on the same isGrace check.
            // Keep the three in step when adding another state.
            val chipColor = when {
                isGrace -> Color(0xFFFFB800)
                else    -> NeonEmerald
            }
            val chipBg = when {
                isGrace -> Color(0x1AFFB800)
                else    -> Color(0x1A00FFA3)
            }
            val chipBorder = when {
                isGrace -> Color(0x33FFB800)
                else    -> Color(0x3300FFA3)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(labelTop, color = Zinc500, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, softWrap = false, maxLines = 1)
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(chipBg)
                        .border(1.dp, chipBorder, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        chipText,
                        color = chipColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // В grace полоса окрашивается в янтарный, у пробного периода — оранжевое начало градиента.
            val progressColorTrack = if (isGrace) Color(0xFFFFB800) else NeonEmerald
            // The bar gradient runs from progressColorBase at the left to progressColorTrack at
            // the fill's end. The two choices are independent, so a trial in grace combines the
            // trial start colour with the grace end colour.
            val progressColorBase = if (isTrial) Color(0xFFFF9500) else EmeraldDark
            // fillMaxWidth(fraction = percentage) sizes the fill against the 4dp track. A
            // percentage of 0 gives a zero-width fill, and 1 fills the whole track.
            val barMod = Modifier.fillMaxWidth(fraction = percentage).fillMaxHeight()
            val finalBarMod = if (showEffects) barMod.coloredShadow(progressColorTrack, 0.5f, shadowRadius = 8.dp) else barMod
            // The track is clipped to a capsule and filled with faint white, so the unfilled
            // remainder stays visible behind the fill.
            Box(modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Color.White.copy(0.1f)), contentAlignment = Alignment.TopStart) {
                Box(modifier = finalBarMod
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                progressColorBase,
                                progressColorTrack,
                            )
                        )
                    ))
                // A second box with the same fractional width is used only to place the end dot.
                // With CenterEnd alignment and a 4dp x-offset, the 8dp dot is centred on the end
                // of the fill.
                Box(modifier = Modifier.fillMaxWidth(fraction = percentage).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                    val dotBase = Modifier.offset(x = 4.dp).size(8.dp)
                    val finalDotMod = if (showEffects) dotBase.coloredShadow(progressColorTrack, 0.8f, shadowRadius = 8.dp) else dotBase
                    Box(modifier = finalDotMod.clip(CircleShape).background(Color.White))
                }
            }
            Spacer(Modifier.height(6.dp))
            // dateDisplay sits on the left and daysDisplay on the right. From UnifiedPremiumCard
            // these carry startDate and endDate.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(dateDisplay, color = Zinc500, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                Text(daysDisplay, color = Zinc300, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
            // Разделитель показывается только когда ниже есть блок управления местами.
            if (control != null) {
                SubscriptionDatesDivider()
            }
        }

        // 3. Управление местами (только при наличии control).
        Column(modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = controlGrowSpec)) {
            // This column animates its height with controlGrowSpec, so the SeatsBlock and the
            // share block grow or shrink smoothly instead of jumping.
            if (control != null) {
                // Every CardControl field is forwarded unchanged. This composable holds no seat
                // state of its own, so unlink, restore, hide, slot and dismiss actions all go
                // through the control's callbacks.
                SeatsBlock(
                    seats = control.seats,
                    unlinkingDeviceId = control.unlinkingDeviceId,
                    deviceUnlinkError = control.deviceUnlinkError,
                    onUnlinkDevice = control.onUnlinkDevice,
                    onDismissUnlinkError = control.onDismissUnlinkError,
                    unlinkingProgramId = control.unlinkingProgramId,
                    onUnlinkProgram = control.onUnlinkProgram,
                    slotFromPrice = control.slotFromPrice,
                    onSlotAction = control.onSlotAction,
                    unlinkingGiftId = control.unlinkingGiftId,
                    giftNote = control.giftNote,
                    onUnlinkGift = control.onUnlinkGift,
                    onDismissGiftNote = control.onDismissGiftNote,
                    onOpenSupport = control.onOpenSupport,
                    seatsNote = control.seatsNote,
                    onStaleSeatTap = control.onStaleSeatTap,
                    relinkingProgramId = control.relinkingProgramId,
                    onRestoreProgram = control.onRestoreProgram,
                    onHideProgram = control.onHideProgram,
                )
            }

            // 4. Блок реферального кода: показывается, если есть свободные места
            //    (или карточка без блока управления местами).
            val code = referralCode
            // Example: with a control whose seats.free is 0, the share block is hidden even when
            // referralCode is set. With free at 1 or more, or with no control at all, it is shown.
            if (code != null && (control == null || control.seats.free > 0)) {
                Spacer(Modifier.height(gap))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0x4D00FFA3))
                        .testTag("subscription_card_share_line")
                )
                Spacer(Modifier.height(gap))
                // Clipboard and context are read during composition because CompositionLocal
                // values cannot be read inside the non-composable click lambda below.
                val clipboard = LocalClipboardManager.current
                val ctx = LocalContext.current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF080D0A))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "ВАШ КОД ПОДПИСКИ ДЛЯ ДРУГА",
                            color = Color(0xFF71717A),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            code,
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 1.5.sp,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .clickable {
                                // setText takes an AnnotatedString, so the plain code is wrapped
                                // first. A short toast then confirms the copy.
                                clipboard.setText(AnnotatedString(code))
                                Toast.makeText(ctx, "Код скопирован", Toast.LENGTH_SHORT).show()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.ContentCopy,
                            contentDescription = "Копировать",
                            modifier = Modifier.size(18.dp),
                            tint = NeonEmerald,
                        )
                    }
                }
            }
        }
    }
}

// The inactive subscription card: the avatar or its placeholder, the seat count,
// the subscribe button with its pressed-state scale, and the share code block
// with the clipboard copy action.

@Composable
private fun InactiveCardContent(
    avatarUrl: String?,
    seatsUsed: Int,
    seatsTotal: Int,
    onSubscribe: () -> Unit,
    compact: Boolean = false,
    onCardClick: () -> Unit = {},
    shareCode: String? = null
) {
    // Several names here do not match how they are used. badgeSize is the spacer after the avatar.
    // badgeOuterPadding sizes the status circle, cornerRadius sizes its inner dot, and
    // protocolTitleOffset offsets that circle. protocolNameSize, expiryTextSize and menuButtonSize
    // are the PRO, seat and button text sizes. descriptionTopPadding pads all four sides of the
    // description row.
    val smSize = if (compact) 44.dp else 58.dp
    val badgeSize = if (compact) 8.dp else 12.dp
    val paddingSize = if (compact) 10.dp else 16.dp
    val bannerPadding = if (compact) 6.dp else 10.dp
    val badgeOuterPadding = if (compact) 12.dp else 16.dp
    val cornerRadius = if (compact) 7.dp else 8.dp
    val protocolTitleOffset = if (compact) (-3).dp else (-4).dp
    val protocolNameSize = if (compact) 14.sp else 16.sp
    val expiryTextSize = if (compact) 9.sp else 10.sp
    val menuButtonSize = if (compact) 9.sp else 10.sp
    val descriptionTopPadding = if (compact) 6.dp else 10.dp

    // Remembered so the zero-saturation matrix is built only once. Applied as a colour filter, it
    // renders the avatar in greyscale.
    val grayscaleMatrix = remember {
        ColorMatrix().apply {
            setToSaturation(0f)
        }
    }
    // Only the subscribe button uses this source, so scaleBtn reacts to presses on that button
    // alone.
    val interactionSourceBtn = remember { MutableInteractionSource() }
    val isPressedBtn by interactionSourceBtn.collectIsPressedAsState()
    val scaleBtn by animateFloatAsState(
        targetValue = if (isPressedBtn) 0.95f else 1f,
        label = "BtnScale"
    )
    // Controls the only coloredShadow in this layout, the one on the subscribe button.
    val effectsOn = startEffectsOn(2)

    val interactionSource2 = remember { MutableInteractionSource() }
    // The whole column is clickable with no ripple, and onCardClick is passed directly. The
    // subscribe button and the copy box consume their own taps, so those taps do not reach it.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clickable(
            interactionSource = interactionSource2,
            indication = null,
            onClick = onCardClick
        )

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = cardModifier
    ) {
        // Header Section
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = paddingSize)
        ) {
            // Avatar
            Box(modifier = Modifier.requiredSize(smSize), contentAlignment = Alignment.Center) {
                // Unlike the active card, there is no ring canvas here; the avatar circle fills
                // the full smSize box.
                Box(
                    modifier = Modifier
                        .size(smSize)
                        .clip(CircleShape)
                        .background(Color(0xFF030805))
                        .border(1.dp, Color(0x1AFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (avatarUrl != null) {
                        // onError sets this flag, which switches the branch to the placeholder.
                        // The flag is remembered per URL, so a failed load is not retried on
                        // every recomposition, but a new URL is loaded.
                        var imageLoadFailed by remember(avatarUrl) { mutableStateOf(false) }
                        if (!imageLoadFailed) {
                            val context = LocalContext.current
                            // The request is built the same way as in the active card: the URL
                            // plus the shared AvatarTransition.
                            val imageRequest = ImageRequest.Builder(context)
                                .data(avatarUrl)
                                .transitionFactory(AvatarTransition)
                                .build()
                            // Besides the greyscale filter, the image is drawn at 80% alpha. It
                            // uses the same 115% scale and 4dp downward shift as the active
                            // avatar.
                            AsyncImage(
                                model = imageRequest,
                                contentDescription = "Avatar",
                                contentScale = ContentScale.Crop,
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .scale(1.15f)
                                    .offset(y = 4.dp)
                                    .alpha(0.80f),
                                onError = { imageLoadFailed = true }
                            )
                        } else {
                            // The placeholder tint alpha is 0.3 here, compared with 0.4 in the
                            // active card.
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                tint = Color.White.copy(alpha = 0.3f),
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.3f),
                            modifier = Modifier.size(32.dp)
                        )
                    }
                }

                // Zinc Status Dot
                Box(
                    modifier = Modifier
                        .size(badgeOuterPadding)
                        .align(Alignment.BottomEnd)
                        .offset(protocolTitleOffset, protocolTitleOffset)
                        .clip(CircleShape)
                        .background(AppBlack)
                        .border(1.dp, Color(0x1AFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // A flat Zinc600 dot with no glow, in the place where the active card shows
                    // the glowing brand dot.
                    Box(
                        modifier = Modifier
                            .size(cornerRadius)
                            .clip(CircleShape)
                            .background(Zinc600)
                    )
                }
            }

            Spacer(modifier = Modifier.width(badgeSize))

            // Info Text
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 6.dp)) {
                    Text(
                        text = "PRO",
                        color = Color(0xFFD4D4D8), // Zinc-300
                        fontWeight = FontWeight.Bold,
                        fontSize = protocolNameSize,
                        letterSpacing = 0.5.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x0DFFFFFF))
                            .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A fixed label; the inactive layout has no trial variant.
                        Text(
                            text = "НЕАКТИВЕН",
                            color = Zinc500,
                            fontWeight = FontWeight.Bold,
                            fontSize = 8.sp,
                            letterSpacing = 1.sp,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }

                // Seats badge
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x0DFFFFFF))
                        .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // A seatsTotal of 0 or less shows a dash instead of 0/0. Otherwise the text is
                    // used/total, such as 1/3.
                    Text(
                        text = if (seatsTotal > 0) "$seatsUsed/$seatsTotal мест" else "—",
                        color = Zinc300,
                        fontWeight = FontWeight.Bold,
                        fontSize = expiryTextSize,
                        letterSpacing = 1.sp,
                        fontFamily = jetBrainsMonoFont,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // Scale comes first, then the optional shadow before clip, matching the active renew
            // button. The tap calls onSubscribe directly.
            Box(
                modifier = Modifier
                    .scale(scaleBtn)
                    .let {
                        if (effectsOn) it.coloredShadow(
                            color = NeonEmerald,
                            alpha = 0.2f,
                            shadowRadius = 15.dp
                        ) else it
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .background(NeonEmerald)
                    .clickable(
                        interactionSource = interactionSourceBtn,
                        indication = null,
                        onClick = onSubscribe
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "ОФОРМИТЬ",
                    color = AppBlack,
                    fontSize = menuButtonSize,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }

        // Horizontal Separator
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0x1AFFFFFF))
                .testTag("subscription_card_head_line")
        )

        // bannerPadding separates the head line from the description box. When a share code is
        // present, it also spaces the share line on both sides.
        Spacer(modifier = Modifier.height(bannerPadding))

        // The box stacks two children. The faint shield icon is drawn first near the right edge,
        // and the text row is drawn on top of it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x4D000000))
                .border(1.dp, Color(0x0AFFFFFF), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Icon(
                imageVector = LucideIcons.Shield,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.05f),
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.CenterEnd)
                    .offset(x = (-5).dp)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(descriptionTopPadding),
                verticalAlignment = Alignment.Top
            ) {
                // Lock Icon
                Icon(
                    imageVector = LucideIcons.LockKeyhole,
                    contentDescription = null,
                    tint = Zinc500,
                    modifier = Modifier.size(14.dp).offset(y = 2.dp)
                )

                Spacer(modifier = Modifier.width(10.dp))

                // Description Content
                androidx.compose.material3.Text(
                    text = buildAnnotatedString {
                        // Only the middle phrase gets the lighter Zinc200 span colour; the rest of
                        // the string takes the Text colour Zinc400.
                        append("Подключение недоступно. ")
                        withStyle(style = SpanStyle(color = Zinc200)) {
                            append("Оформите подписку")
                        }
                        append(", чтобы получить безопасный и безлимитный доступ к сети.")
                    },
                    color = Zinc400,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(end = 24.dp)
                )
            }
        }

        // Share Code Content / Separator
        if (shareCode != null) {
            // The share block is shown whenever shareCode is non-null. Unlike the active card,
            // there is no free-seat check.
            Spacer(modifier = Modifier.height(bannerPadding))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0x1AFFFFFF))
                    .testTag("subscription_card_share_line")
            )
            Spacer(modifier = Modifier.height(bannerPadding))
            // Clipboard and context are read here in composition so the click lambda below can use
            // them.
            val clipboardManager = LocalClipboardManager.current
            val context: Context = LocalContext.current
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF080D0A))
                    .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ВАШ КОД ПОДПИСКИ ДЛЯ ДРУГА",
                        color = Color(0xFF71717A),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = shareCode,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.5.sp
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .clickable {
                            // Follows the same copy steps as the active card but with a different
                            // toast text. The fully qualified name refers to the same
                            // android.widget.Toast class that is imported above.
                            clipboardManager.setText(AnnotatedString(shareCode))
                            android.widget.Toast.makeText(context, "Скопировано", android.widget.Toast.LENGTH_SHORT).show()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.ContentCopy, "Копировать", tint = NeonEmerald, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

// State readers and writers and the code-copy action used by the premium card composables.

private fun readInactiveFlag(flag: MutableState<Boolean>): Boolean {
    // Returns the current value. A read made during composition subscribes the calling scope to
    // this state.
    return flag.value
}

private fun writeInactiveFlag(flag: MutableState<Boolean>, value: Boolean) {
    // Writing value notifies snapshot readers, and any composition scope that read it is scheduled
    // to recompose.
    flag.value = value
}

private fun copyCodeToClipboard(clipboard: ClipboardManager, code: String, context: Context): Unit {
    // Performs the same two steps as the inline copy actions: it puts the code on the clipboard as
    // an AnnotatedString, then shows a short toast with a fixed message.
    clipboard.setText(AnnotatedString(code))
    Toast.makeText(context, "\u041a\u043e\u0434 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d", Toast.LENGTH_SHORT).show()
}

private fun readAnimatedFloat(scale: State<Float>): Float {
    // Returns the animated float that the given State holds at the moment of the call.
    return scale.value
}

private fun readCardColor(color: State<Color>): Color {
    // Returns the colour that the given State holds at the moment of the call.
    return color.value
}

private fun readActiveBoolean(isConCard: State<Boolean>): Boolean {
    // Returns the current value of the given boolean State.
    return isConCard.value
}

private fun readActiveFloat(initConProgress: State<Float>): Float {
    // Returns the current value of the given float State.
    return initConProgress.value
}

private fun writeActiveLong(animFrameTime: MutableLongState, longValue: Long) {
    // longValue is the primitive accessor of MutableLongState, so the write does not box the Long.
    animFrameTime.longValue = longValue
}

private fun readInactiveBoolean(isProb: State<Boolean>): Boolean {
    // Returns the current value of the given boolean State.
    return isProb.value
}

private fun readInactiveFloat(initProbProgress: State<Float>): Float {
    // Returns the current value of the given float State.
    return initProbProgress.value
}
