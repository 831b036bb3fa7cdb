/*
 * Draws a bonus-days coupon: a row with a brand radial tint and a dashed rounded border, an
 * animated gift on the left and a day-count headline with a caption on the right. Every gift
 * animation phase is computed per frame from scene.clock() relative to scene.impactMs: a shake
 * before impact, then the body squash, lid pop, glow with rays and three staggered sparks. The
 * gift also writes its placement into scene.anchors.gift. giftDays builds the headline text on its
 * own and can be used outside the composable.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.brand
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Dark fill shared by the gift body and lid, under their brand-coloured outlines.
 */
private val GiftFace = Color(0xFF0D2A1E)
private val CouponSub = Color(0xFFE0E7E3)
/**
 * Light accent used here for the glow rays and sparkles.
 */
internal val GiftLight = Color(0xFFB8FFE4)

/**
 * Купон бонусных дней: бренд-радиал + штриховая рамка,
 * слева подарок, справа число с подписью.
 */
@Composable
public fun KassaCoupon(
    days: Int?,
    scene: KassaScene,
) {
    // Штрих рамки пересоздаётся при смене плотности экрана.
    val density = LocalDensity.current.density
    val ink =
        remember(density) {
            KassaSeatInk(density)
        }
    Row(
        modifier =
            Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .drawWithCache {
                    // The gradient is centred on the top-left corner and reaches 70% of the width,
                    // fading brand from 12% alpha to transparent. Building it inside drawWithCache
                    // keeps it until the size changes.
                    val fill =
                        Brush.radialGradient(
                            colors = listOf(brand.copy(alpha = 0.12f), brand.copy(alpha = 0f)),
                            center = Offset.Zero,
                            radius = size.width * 0.7f,
                        )
                    // Converted to pixels so the border corners match the 12.dp clip applied just
                    // before.
                    val radius = CornerRadius(12.dp.toPx())
                    onDrawBehind {
                        drawRect(fill)
                        // The stroke straddles the bounds edge, and because the clip sits outside
                        // this modifier the outer half of the dash is clipped away.
                        drawRoundRect(color = brand.copy(alpha = 0.5f), cornerRadius = radius, style = ink.dash)
                    }
                }.padding(start = 10.dp, end = 12.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Gift scales its 64-unit drawing by width / 64, so 60.dp shows it slightly below its
        // design size.
        Gift(scene = scene, modifier = Modifier.size(60.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = giftDays(days),
                style = kassaText(26f, 30f, FontWeight.ExtraBold, mono = true, letterSpacing = -0.5f, shadow = brand.copy(alpha = 0.35f)),
                color = brand,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = "к подписке",
                style = kassaText(12f, 16f, FontWeight.SemiBold),
                color = CouponSub,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Русское склонение дней для заголовка купона; `null`/не положительное число дней — заглушка. */
public fun giftDays(days: Int?): String =
    if (days == null || days <= 0) {
        "ПОДАРОК"
    } else {
        // Examples: 1 and 21 give ДЕНЬ; 2, 22 and 104 give ДНЯ; 11, 12, 14 and 111 fall in the
        // 10..19 or 11 exclusions and give ДНЕЙ, as do 5 and 20.
        val mod10 = days % 10
        val mod100 = days % 100
        val word =
            when {
                mod10 == 1 && mod100 != 11 -> "ДЕНЬ"
                mod10 in 2..4 && (mod100 !in 10..19) -> "ДНЯ"
                else -> "ДНЕЙ"
            }
        "+$days $word"
    }

/** Подарок: дрожь перед импактом, сплющивание корпуса, пружинное раскрытие крышки, свечение с лучами и 3 искры. */
@Composable
private fun Gift(
    scene: KassaScene,
    modifier: Modifier,
) {
    // Remembered with no key, so the strokes, paths, ray angles and spark positions it holds are
    // built once per composition.
    val ink = remember { GiftInk() }
    // onPlaced stores the gift's layout coordinates in the scene on every placement; graphicsLayer
    // gives the canvas its own layer.
    val mod =
        modifier.onPlaced { scene.anchors.gift = it }.testTag("success_gift").graphicsLayer()
    Canvas(mod) {
        // Time and impactMs share one unit, and every offset below (300, 520, 240, 30, 320, 90,
        // 80) is measured from impact in that unit.
        val t = scene.clock().toFloat()
        val impact = scene.impactMs
        // All coordinates below are in a 64×64 design space; s maps them to pixels.
        val s = size.width / 64f

        // shakeWin 300: двукратный дерг ±4°.
        val shakeWin = 300f
        // The sine runs two full periods across the 300 window, so the argument is 0 at impact −
        // 300 and 4π at impact and the shake starts and ends at 0°; the amplitude is gated by span
        // over the first 120.
        val shake =
            if (t > impact - shakeWin && t < impact) {
                sin(((t - (impact - shakeWin)) / shakeWin) * KASSA_PI * 4f) *
                    4f * span(t, impact - shakeWin, 120f)
            } else {
                0f
            }
        // Крышка подскакивает с пружиной, по пути чуть приподнимаясь.
        val liftP = outBack(span(t, impact, 520f), 2.6f)
        val lift = span(t, impact, 520f)
        // Added to lidY, not to a rotation: the sine goes from 0 to π as lift reaches 0.55, giving
        // an extra upward offset of up to 6 units that peaks at lift 0.275 and stays 0 after 0.55.
        val lidTilt =
            if (t >= impact) {
                -6f * sin(KASSA_PI * min(1f, lift / 0.55f))
            } else {
                0f
            }
        // When liftP is 1 the lid has moved 7 units left and 11 up and turned −18°; outBack with
        // 2.6 can carry these past that before settling.
        val lidX = -7f * liftP
        val lidY = -11f * liftP + lidTilt
        val lidRot = -18f * liftP

        // На импакте корпус сплющивается по Y на 10% и возвращается.
        val sq =
            if (t >= impact) {
                // sq is 0.9 when outQuad(...) is 0.5 and 1 when it is 0 or 1, so the squash dips
                // and recovers within 240 after impact.
                1f - sin(KASSA_PI * outQuad(span(t, impact, 240f))) * 0.1f
            } else {
                1f
            }
        // bloomFade falls from 1 to 0.6 over 700 starting 320 after impact, and scales the bloom
        // that rises from 30 after impact.
        val bloomFade = 1f - inOutSine(span(t, impact + 320f, 700f)) * 0.4f
        val bloom = outCubic(span(t, impact + 30f, 240f)) * bloomFade

        withTransform({ scale(scaleX = s, scaleY = s, pivot = Offset.Zero) }) {
            // Before impact + 30 bloom is 0, and the glow and rays are skipped entirely.
            if (bloom > 0f) {
                // A unit circle scaled 17 by 9 becomes a 34×18 ellipse centred at (32, 29).
                withTransform({
                    translate(32f, 29f)
                    scale(scaleX = 17f, scaleY = 9f, pivot = Offset.Zero)
                }) {
                    drawCircle(
                        brush = ink.glow,
                        radius = 1f,
                        center = Offset.Zero,
                        alpha = bloom,
                    )
                }
                // Rays grow from 40% to full length around (33, 29), the same centre their
                // endpoints use.
                val rays = mix(0.4f, 1f, outCubic(span(t, impact + 30f, 520f)))
                withTransform({ scale(scaleX = rays, scaleY = rays, pivot = Offset(33f, 29f)) }) {
                    for (i in 0..3) {
                        val a = ink.rayAngle[i]
                        // Odd rays end at radius 17 and even ones at 21; all start at radius 9.
                        val r2 = if (i % 2 == 1) 17f else 21f
                        drawLine(
                            color = GiftLight,
                            start = Offset(33f + cos(a) * 9f, 29f + sin(a) * 9f),
                            end = Offset(33f + cos(a) * r2, 29f + sin(a) * r2),
                            strokeWidth = 2f,
                            cap = StrokeCap.Round,
                            alpha = bloom,
                        )
                    }
                }
            }
            // Корпус, сплющиваемый к дну (y=56).
            withTransform({
                // The drawing is scaled by sq first, then shifted down by (1 − sq)·56, so y = 56
                // stays fixed: with sq 0.9 the top edge 31 lands at 27.9 + 5.6 = 33.5 while the
                // bottom stays at 56.
                rotate(degrees = shake, pivot = Offset(32f, 56f))
                translate(left = 0f, top = (1f - sq) * 56f)
                scale(scaleX = 1f, scaleY = sq, pivot = Offset.Zero)
            }) {
                drawRoundRect(
                    color = GiftFace,
                    topLeft = Offset(15f, 31f),
                    size = Size(34f, 25f),
                    cornerRadius = CornerRadius(3.5f),
                )
                drawRoundRect(
                    color = brand,
                    topLeft = Offset(15f, 31f),
                    size = Size(34f, 25f),
                    cornerRadius = CornerRadius(3.5f),
                    style = ink.line,
                )
                // Vertical ribbon down the centre of the body, squashed with it.
                drawLine(brand, Offset(32f, 31f), Offset(32f, 56f), strokeWidth = 2f)
            }
            // Крышка + бант со своим pivot.
            withTransform({
                // The lid shakes about the same bottom pivot as the body but does not take the
                // squash.
                rotate(degrees = shake, pivot = Offset(32f, 56f))
                translate(left = lidX, top = lidY)
                // (32, 27.5) is the centre of the 40×9 lid rectangle, so the lid turns in place
                // after its offset.
                rotate(degrees = lidRot, pivot = Offset(32f, 27.5f))
            }) {
                drawRoundRect(
                    color = GiftFace,
                    topLeft = Offset(12f, 23f),
                    size = Size(40f, 9f),
                    cornerRadius = CornerRadius(2.8f),
                )
                drawRoundRect(
                    color = brand,
                    topLeft = Offset(12f, 23f),
                    size = Size(40f, 9f),
                    cornerRadius = CornerRadius(2.8f),
                    style = ink.line,
                )
                drawPath(path = ink.bow, color = brand, style = ink.bowLine)
            }
            for (i in 0..2) {
                // Spark starts are staggered 80 apart from impact + 90, at 90, 170 and 250; each
                // spark's scale is its progress times its own size, and it is drawn only while
                // that product is positive.
                val sp = outBack(span(t, impact + 90f + i * 80f, 420f), 2.6f)
                val a = sp * ink.sparkSize[i]
                if (a > 0f) {
                    withTransform({
                        translate(ink.sparkX[i], ink.sparkY[i])
                        scale(scaleX = a, scaleY = a, pivot = Offset.Zero)
                    }) {
                        drawPath(path = ink.sparkle, color = GiftLight)
                    }
                }
            }
        }
    }
}
