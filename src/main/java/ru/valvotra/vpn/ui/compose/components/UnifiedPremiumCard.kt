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
import ru.valvotra.vpn.ui.compose.theme.AppBackground
import ru.valvotra.vpn.ui.compose.theme.Brand
import ru.valvotra.vpn.ui.compose.theme.BrandDark
import ru.valvotra.vpn.ui.compose.theme.TextSecondary
import ru.valvotra.vpn.ui.compose.utils.coloredShadow

// This file holds part of the UnifiedPremiumCard code: the card entry point, which animates
// the glow and border and switches between the active and inactive card contents.

private val AppBlack = AppBackground
private val NeonEmerald = Brand
private val EmeraldDark = BrandDark
private val Zinc200 = Color(0xFFE4E4E7)
private val Zinc300 = Color(0xFFD4D4D8)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = TextSecondary
private val Zinc600 = Color(0xFF52525B)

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
    // The glow alpha and the border colour share this duration so that they finish together.
    val animDuration = 400
    
    // Основные анимации для перехода <Active> / <Inactive>
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(durationMillis = animDuration),
        label = "GlowAlpha"
    )
    
    val borderColor by animateColorAsState(
        targetValue = if (active) Color(0x4D00FFA3) else Color(0x0DFFFFFF),
        animationSpec = tween(durationMillis = animDuration),
        label = "BorderColor"
    )
    
    // When this is false, both shadow steps below return the modifier unchanged through `else
    // this`. No shadow or glow is drawn then.
    val effectsEnabled = startEffectsOn(2)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Тени рисуются, только когда эффекты включены.
            .run {
                // The shadows come before clip() so they spread outside the rounded 24 dp shape.
                // If they were moved after clip() they would be cut off at the card edge.
                if (effectsEnabled) coloredShadow(
                    color = Color.Black,
                    alpha = 0.4f,
                    offsetY = 15.dp,
                    blurRadius = 35.dp
                ) else this
            }
            .run {
                // The glow's alpha follows backgroundAlpha. It is 0.15 when the card is fully
                // active and 0 when inactive, so the inactive card gets no emerald glow even
                // though the modifier stays in place.
                if (effectsEnabled) coloredShadow(
                    color = NeonEmerald,
                    alpha = backgroundAlpha * 0.15f, // Свечение активируется только в актив-режиме
                    blurRadius = 30.dp
                ) else this
            }
            .clip(RoundedCornerShape(24.dp))
            // Тёмный каркас карточки.
            .background(Color(0xFF0D120F))
            .drawBehind {
                // Рисуем подсветку (Neon Glow) диффузно
                if (backgroundAlpha > 0f) {
                    // This runs after background() and clip(), so the gradient sits on top of the
                    // dark base and stays inside the rounded corners. At full activity it fades
                    // from alpha 0.12 to 0.02. It is skipped entirely at alpha 0.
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
        // The content fade takes 300 ms, which is shorter than the 400 ms glow and border
        // animation. The new content settles before the frame finishes changing.
        Crossfade(
            targetState = active,
            animationSpec = tween(durationMillis = 300),
            label = "ContentFade"
        ) { isActive ->
            if (isActive) {
                ActiveCardContent(
                    avatarUrl = avatarUrl,
                    devicesCount = devicesCount,
                    devicesLimit = devicesLimit,
                    daysLeft = daysLeft,
                    startDate = startDate,
                    endDate = endDate,
                    totalDays = totalDays,
                    progress = progress,
                    isTrial = isTrial,
                    showHours = showHours,
                    hoursLeft = hoursLeft,
                    endInstantMs = endInstantMs,
                    onRenew = onRenew,
                    compact = compact,
                    onCardClick = onCardClick,
                    shareCode = shareCode,
                    control = control
                )
            } else {
                // The inactive state only gets onSubscribe. Dates, progress, onRenew and control
                // are not passed, so they have no effect here.
                InactiveCardContent(
                    avatarUrl = avatarUrl,
                    devicesCount = devicesCount,
                    devicesLimit = devicesLimit,
                    onSubscribe = onSubscribe,
                    compact = compact,
                    onCardClick = onCardClick,
                    shareCode = shareCode
                )
            }
        }
    }
}
