package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem
import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.NAV_ICON_SCALE_ACTIVE
import ru.valvotra.vpn.ui.compose.theme.NAV_PRESS_SCALE
import ru.valvotra.vpn.ui.compose.theme.NavBarBodyHeight
import ru.valvotra.vpn.ui.compose.theme.NavBarElevation
import ru.valvotra.vpn.ui.compose.theme.NavBarPadH
import ru.valvotra.vpn.ui.compose.theme.NavBarPadV
import ru.valvotra.vpn.ui.compose.theme.NavBarRadius
import ru.valvotra.vpn.ui.compose.theme.NavBadgeDot
import ru.valvotra.vpn.ui.compose.theme.NavBadgeOffsetX
import ru.valvotra.vpn.ui.compose.theme.NavBadgeOffsetY
import ru.valvotra.vpn.ui.compose.theme.NavBadgeRing
import ru.valvotra.vpn.ui.compose.theme.NavBodyMid
import ru.valvotra.vpn.ui.compose.theme.NavBodyTop
import ru.valvotra.vpn.ui.compose.theme.NavColorTween
import ru.valvotra.vpn.ui.compose.theme.NavIconBox
import ru.valvotra.vpn.ui.compose.theme.NavIconScaleSpring
import ru.valvotra.vpn.ui.compose.theme.NavIdle
import ru.valvotra.vpn.ui.compose.theme.NavLabelLineHeight
import ru.valvotra.vpn.ui.compose.theme.NavLabelSize
import ru.valvotra.vpn.ui.compose.theme.NavLabelTracking
import ru.valvotra.vpn.ui.compose.theme.NavLabelTrackingAcronym
import ru.valvotra.vpn.ui.compose.theme.NavLozengeBottom
import ru.valvotra.vpn.ui.compose.theme.NavLozengeInsetX
import ru.valvotra.vpn.ui.compose.theme.NavLozengeMid
import ru.valvotra.vpn.ui.compose.theme.NavLozengeRadius
import ru.valvotra.vpn.ui.compose.theme.NavLozengeRimTop
import ru.valvotra.vpn.ui.compose.theme.NavLozengeTop
import ru.valvotra.vpn.ui.compose.theme.NavPressDown
import ru.valvotra.vpn.ui.compose.theme.NavPressUp
import ru.valvotra.vpn.ui.compose.theme.NavRimStroke
import ru.valvotra.vpn.ui.compose.theme.NavRimTop
import ru.valvotra.vpn.ui.compose.theme.NavTabGap
import ru.valvotra.vpn.ui.compose.theme.NavTabPadBottom
import ru.valvotra.vpn.ui.compose.theme.NavTabPadTop
import ru.valvotra.vpn.ui.compose.theme.NavTravelSpring
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand

/**
 * Нижняя панель: стеклянный остров с табами [BottomNavItem], лозенж под активным табом,
 * точки непрочитанного (новости, поддержка в профиле) и волна от нажатого таба.
 */
@Composable
fun ValvotraBottomNavBar(
    selectedItem: BottomNavItem,
    onItemSelected: (BottomNavItem) -> Unit,
    modifier: Modifier = Modifier,
    navRippleTick: Int = 0,
    navRippleOrigin: Int = 0,
    onNavRipple: (Int) -> Unit = {},
    newsUnreadCount: Int = 0,
    supportUnreadCount: Int = 0,
) {
    val items = BottomNavItem.entries
    val shape = RoundedCornerShape(NavBarRadius)
    Box(modifier = modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(NavBarBodyHeight)
                .shadow(NavBarElevation, shape, clip = false)
                .background(appBackground.copy(alpha = 0.92f), shape)
                .background(Brush.verticalGradient(listOf(NavBodyTop, NavBodyMid)), shape)
                .border(NavRimStroke, Brush.verticalGradient(listOf(NavRimTop, Color.Transparent)), shape)
                .padding(horizontal = NavBarPadH, vertical = NavBarPadV),
        ) {
            val tabWidth = maxWidth / items.size
            // Лозенж едет к активному табу на пружине.
            val lozengeX by animateFloatAsState(
                targetValue = items.indexOf(selectedItem).toFloat(),
                animationSpec = NavTravelSpring,
                label = "navLozenge",
            )
            Box(
                modifier = Modifier
                    .offset(x = tabWidth * lozengeX + NavLozengeInsetX)
                    .width(tabWidth - NavLozengeInsetX * 2)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(listOf(NavLozengeTop, NavLozengeMid, NavLozengeBottom)),
                        RoundedCornerShape(NavLozengeRadius),
                    )
                    .border(1.dp, Brush.verticalGradient(listOf(NavLozengeRimTop, Color.Transparent)), RoundedCornerShape(NavLozengeRadius)),
            )
            // Волна: расходящееся кольцо из центра нажатого таба, по одной на каждый tick.
            val ripple = remember { Animatable(1f) }
            LaunchedEffect(navRippleTick) {
                if (navRippleTick == 0) return@LaunchedEffect
                ripple.snapTo(0f)
                ripple.animateTo(1f, tween(480))
            }
            Canvas(Modifier.fillMaxSize()) {
                val t = ripple.value
                if (t >= 1f) return@Canvas
                val cx = size.width / items.size * (navRippleOrigin + 0.5f)
                drawCircle(
                    color = brand.copy(alpha = 0.18f * (1f - t)),
                    radius = size.height * (0.3f + 0.9f * t),
                    center = Offset(cx, size.height / 2f),
                )
            }
            Row(Modifier.fillMaxSize()) {
                items.forEachIndexed { index, item ->
                    val badge = when (item) {
                        BottomNavItem.NEWS -> newsUnreadCount > 0
                        BottomNavItem.PROFILE -> supportUnreadCount > 0
                        else -> false
                    }
                    NavTab(
                        item = item,
                        selected = item == selectedItem,
                        badge = badge,
                        modifier = Modifier.width(tabWidth).fillMaxHeight(),
                        onClick = {
                            onNavRipple(index)
                            onItemSelected(item)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun NavTab(
    item: BottomNavItem,
    selected: Boolean,
    badge: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) NAV_PRESS_SCALE else 1f,
        animationSpec = if (pressed) NavPressDown else NavPressUp,
        label = "navPress",
    )
    val iconScale by animateFloatAsState(
        targetValue = if (selected) NAV_ICON_SCALE_ACTIVE else 1f,
        animationSpec = NavIconScaleSpring,
        label = "navIcon",
    )
    val tint by animateColorAsState(if (selected) brand else NavIdle, NavColorTween, label = "navTint")
    Column(
        modifier = modifier
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .clickable(interactionSource = source, indication = null, role = Role.Tab, onClick = onClick)
            .padding(top = NavTabPadTop, bottom = NavTabPadBottom),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(NavIconBox)) {
            Icon(
                imageVector = navIcon(item.iconName),
                contentDescription = null,
                tint = tint,
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = iconScale; scaleY = iconScale },
            )
            if (badge) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = NavBadgeOffsetX, y = NavBadgeOffsetY)
                        .size(NavBadgeDot + NavBadgeRing * 2)
                        .background(appBackground, CircleShape)
                        .padding(NavBadgeRing)
                        .background(brand, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(NavTabGap))
        Text(
            text = item.label,
            color = tint,
            fontFamily = InterFont,
            fontSize = NavLabelSize,
            lineHeight = NavLabelLineHeight,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            // Аббревиатура «VPN» разрежена сильнее обычных подписей.
            letterSpacing = if (item.label.all { it.isUpperCase() }) NavLabelTrackingAcronym else NavLabelTracking,
            maxLines = 1,
            softWrap = false,
        )
    }
}

// Имена иконок из BottomNavItem.iconName.
private fun navIcon(name: String): ImageVector = when (name) {
    "shield" -> Icons.Filled.Shield
    "person" -> Icons.Filled.Person
    "explore" -> Icons.Filled.Explore
    else -> Icons.Filled.Tune
}
