/*
 * Defines the colour, size and motion constants for the bottom navigation bar: a floating glass
 * island, a liquid lozenge under the active tab, a caustic shadow and an edge highlight. Most
 * colours are white or brand at low alpha, and each gradient gets stop fractions between 0 and 1
 * that place its middle colours. Some values derive from others: the lozenge radius comes from the
 * island radius and vertical padding, and the caustic centre comes from the elevation. The travel
 * and press springs share NAV_DAMPING, so changing that token retunes all of them together.
 */
package ru.valvotra.vpn.ui.compose.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Нижняя панель навигации: стеклянный остров + лозенж-жидкость ─────────────────

// Тело панели: стеклянный градиент .06→.016.
val NavIdle = Color(0xFF8A8F98)
val NavBodyTop: Color = Color.White.copy(alpha = .060f)
val NavBodyMid: Color = Color.White.copy(alpha = .016f)
/**
 * Position of NavBodyMid as a fraction of the gradient length, with 0 at the top and 1 at the
 * bottom.
 */
const val NAV_BODY_MID_STOP = .45f

// Кромка стекла: .18 → .06 → .05.
val NavRimTop: Color = Color.White.copy(alpha = .18f)
val NavRimMid: Color = Color.White.copy(alpha = .06f)
val NavRimBottom: Color = Color.White.copy(alpha = .05f)
const val NAV_RIM_MID_STOP = .4f

// Лозенж-жидкость под активным табом: .09→.045→.02 + граница +.55 / .16 / .06 / .03.
val NavLozengeTop: Color = Color.White.copy(alpha = .09f)
val NavLozengeMid: Color = Color.White.copy(alpha = .045f)
val NavLozengeBottom: Color = Color.White.copy(alpha = .02f)
const val NAV_LOZENGE_MID_STOP = .5f
/**
 * Only the top of the lozenge rim is tinted with brand. The shoulder, side and bottom colours are
 * all white.
 */
val NavLozengeRimTop: Color = brand.copy(alpha = .55f)
val NavLozengeRimShoulder: Color = Color.White.copy(alpha = .16f)
val NavLozengeRimSide: Color = Color.White.copy(alpha = .06f)
val NavLozengeRimBottom: Color = Color.White.copy(alpha = .03f)
/**
 * The shoulder stop at .18 must stay below the side stop at .62 so that the rim's colour stops
 * remain in increasing order.
 */
const val NAV_LOZENGE_RIM_SHOULDER_STOP = .18f
const val NAV_LOZENGE_RIM_SIDE_STOP = .62f

// Каустика-тень под плавающим стеклом: .12 → .04.
val NavCausticCore: Color = brand.copy(alpha = .12f)
val NavCausticMid: Color = brand.copy(alpha = .04f)
const val NAV_CAUSTIC_MID_STOP = .55f

// Канал-блик на нижней грани: бренд 60%.
val NavEdgeLight: Color = brand.copy(alpha = .6f)
val NavBottomScrim: Color = Color.Black.copy(alpha = .35f)

val NavBarBodyHeight = 76.dp
val NavBarRadius = 28.dp
val NavBarElevation = 30.dp
val NavBarPadH = 8.dp
val NavBarPadV = 10.dp
// Жидкий лозенж: радиус острова минус вертикальный отступ (концентрично).
val NavLozengeRadius = NavBarRadius - NavBarPadV // 18
val NavLozengeInsetX = 2.dp
/**
 * A damping ratio below 1 is underdamped, so the springs that use it overshoot slightly before
 * settling.
 */
const val NAV_DAMPING = .82f

// cubic-bezier(.16,1,.3,1) — для сквиша и смены цвета.
val NavEase = CubicBezierEasing(.16f, 1f, .3f, 1f)
val NavTravelSpring: SpringSpec<Float> = spring(dampingRatio = NAV_DAMPING, stiffness = 500f)

val NavPressHaloIdle: Color = Color.White.copy(alpha = .06f)
val NavPressHaloRadius = 28.dp
const val NAV_PRESS_SCALE = .96f
/**
 * Press-down uses stiffness 1400 against 900 for release, so the press reacts faster than it
 * recovers.
 */
val NavPressDown: SpringSpec<Float> = spring(dampingRatio = NAV_DAMPING, stiffness = 1400f)
val NavPressUp: SpringSpec<Float> = spring(dampingRatio = NAV_DAMPING, stiffness = 900f)

val NavTabGap = 2.dp
val NavTabPadTop = 8.dp
val NavIconBox = 24.dp
val NavLabelSize = 10.sp
val NavLabelLineHeight = 13.sp
val NavLabelTracking = .15.sp
val NavLabelTrackingAcronym = .8.sp
val NavTabPadBottom = 9.dp

// Точка уведомлений на таб-кнопке.
val NavBadgeDot = 7.dp
val NavBadgeRing = 1.5.dp
val NavBadgeOffsetX = 4.dp
/**
 * The negative offset moves the badge up, while the positive X offset moves it right.
 */
val NavBadgeOffsetY = (-4).dp

// Каустика-тень под плавающим островом.
val NavCausticRadius = 44.dp
/**
 * Equals the elevation (30 dp), so it follows NavBarElevation when that changes.
 */
val NavCausticCenterY = NavBarElevation

// Канал-блик на нижней грани.
val NavEdgeLightHalfWidth = 22.dp
val NavEdgeLightStroke = 2.dp
val NavEdgeLightY = 1.dp

// Тонкая обводка стекла.
val NavRimStroke = 1.dp

// Пружина масштаба активной иконки: 1 → 1.06.
val NavIconScaleSpring: SpringSpec<Float> = spring(dampingRatio = .82f, stiffness = 500f)
/**
 * The damping .82 above is a literal, so it does not track NAV_DAMPING if that token changes.
 */
const val NAV_ICON_SCALE_ACTIVE = 1.06f
const val NAV_ICON_SCALE_DELAY_MS = 30L

// Сквиш лозенжа: 1 → 1.16 → 1 за 220 мс.
val NavSquash: KeyframesSpec<Float> = keyframes {
    // From 0 to 70 ms the scale rises linearly to 1.16, which is the keyframes default easing.
    // From 70 to 220 ms it returns to 1 with NavEase, because `using` applies to the segment that
    // starts at that keyframe.
    durationMillis = 220
    1f at 0
    1.16f at 70 using NavEase
    1f at 220
}

// Переход цвета иконок и подписей.
val NavColorTween: TweenSpec<Color> = tween(160, easing = NavEase)
