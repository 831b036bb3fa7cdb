/*
 * Draws a paywall sheet pinned to the bottom of a dimmed full-screen overlay, shown once a free
 * period has ended. ValvotraTrialExpiredModal stacks four private sections in a fixed order. A
 * header forwards onCloseClick, and a card formats proStatus and strikethroughText into the price
 * line. A static two-row feature list follows, then a button that forwards onUpgradeClick. Only
 * the card holds animated state: one infinite transition drives a sweeping scan line and a pulsing
 * dot, and both values are read while drawing. The cssGlow modifier is shared by the card and the
 * button to paint blurred, shadow-like halos behind elements.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by every section. In the White03 to White10 values, the suffix is the alpha in
 * hundredths; for example, White08 is white at 0.08 alpha.
 */
private val Brand = Color(0xFF00FFA3)
private val BrandDark = Color(0xFF009966)
private val AppBlack = Color(0xFF030805)
private val ModalBg = Color(0xFF0A0D0B)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = Color(0xFF71717A)
private val Zinc600 = Color(0xFF52525B)
private val White03 = Color.White.copy(alpha = 0.03f)
private val White05 = Color.White.copy(alpha = 0.05f)
private val White08 = Color.White.copy(alpha = 0.08f)
private val White10 = Color.White.copy(alpha = 0.10f)

/**
 * Caller owns visibility: both buttons only invoke the supplied callbacks, so nothing here hides
 * the modal by itself. A null proStatus means no price is available, and the card then shows
 * fallback text instead of a price.
 */
@Composable
fun ValvotraTrialExpiredModal(
    onCloseClick: () -> Unit,
    onUpgradeClick: () -> Unit,
    proStatus: String? = null,
    strikethroughText: String? = null,
    count: Int = 0
) {
    // Scrim layer: it fills the screen with 80% black, then insets by the navigation bars plus
    // 16dp. BottomCenter alignment places the sheet at the bottom edge, above the system
    // navigation bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
            .touchShield()
            .navigationBarsPadding()
            .padding(16.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // shadow is applied before clip so the 50dp shadow falls outside the rounded outline. The
        // later clip keeps the background, the gradient overlay and the border inside the same
        // 32dp corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 50.dp,
                    shape = RoundedCornerShape(32.dp),
                    ambientColor = Color.Black,
                    spotColor = Color.Black
                )
                .clip(RoundedCornerShape(32.dp))
                .background(ModalBg)
                .border(1.dp, White10, RoundedCornerShape(32.dp))
        ) {
            // Compose resolves a positive-infinity x in a radial gradient center to the box's
            // width, so this faint brand glow is centred on the sheet's top-right corner. It fades
            // to transparent over 400px. matchParentSize lets it cover the sheet without affecting
            // its measured size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(Brand.copy(alpha = 0.15f), Color.Transparent),
                            center = androidx.compose.ui.geometry.Offset(Float.POSITIVE_INFINITY, 0f),
                            radius = 400f
                        )
                    )
            )

            // Sections are laid out top to bottom in this fixed order, separated by equal 24dp
            // spacers, so the sheet's height is the sum of their heights.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                HeaderSection(onCloseClick)

                Spacer(modifier = Modifier.height(24.dp))

                ProCardSection(proStatus, strikethroughText)

                Spacer(modifier = Modifier.height(24.dp))

                FeaturesListSection()

                Spacer(modifier = Modifier.height(24.dp))

                ActionButton(onUpgradeClick)
            }
        }
    }
}

/**
 * Title block sits on the left and the close button on the right. SpaceBetween pushes them to
 * opposite edges, and Top alignment lines the button up with the first title line rather than
 * centring it between both lines.
 */
@Composable
private fun HeaderSection(onCloseClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Время вышло",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5).sp
            )
            Text(
                text ="Бесплатные 72 часа завершены",
                color = Zinc500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // remember keeps one interaction source across recompositions; together with the white
        // ripple, it gives visible press feedback on the dark background.
        val interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
        // clip comes before clickable, so the ripple is confined to the 32dp circle instead of
        // spreading over a square.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(White05)
                .border(1.dp, White10, CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = androidx.compose.material3.ripple(color = Color.White),
                    onClick = onCloseClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Close",
                tint = Zinc400,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

/**
 * Both animations hang off one infinite transition, so they run for as long as this card stays in
 * composition.
 */
@Composable
private fun ProCardSection(proStatus: String?, strikethroughText: String?) {
    val infiniteTransition = rememberInfiniteTransition(label = "scan")

    // Runs linearly from -0.2 to 1.2 every 3000ms, then jumps back to the start. The draw code
    // shows the line only while the value is between 0 and 1, so each cycle is roughly 2143ms
    // visible and 857ms hidden: about 429ms before the line enters and 429ms after it leaves. This
    // hidden stretch acts as a pause between sweeps.
    val scanPos by infiniteTransition.animateFloat(
        initialValue = -0.2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Restart
        ), label = "scanLine"
    )

    // Swings between 0.8 and 1.2 and back, with 1000ms per direction, so one full grow-and-shrink
    // of the dot takes 2000ms.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
        ), label = "pulse"
    )

    // With no start or end given, the gradient runs diagonally from the top-left to the
    // bottom-right of the card.
    val cardGradient = Brush.linearGradient(
        colors = listOf(
            Color(0xFF121815),
            Color(0xFF0A0D0B),
            Color(0xFF0D1410)
        )
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardGradient)
            .border(1.dp, White10, RoundedCornerShape(24.dp))
            .drawWithContent {
                // drawContent runs first so the scan line is painted on top of the card's
                // children. Because clip comes earlier in the chain, the line stays inside the
                // 24dp rounded shape.
                drawContent()
                // scanPos is read here in the draw phase, so each animation frame only redraws the
                // card and does not recompose it. For example, on a 200px card with scanPos at
                // 0.5, the line sits at y = 100px.
                val scanY = size.height * scanPos
                // Outside 0 to height, nothing is drawn; this check is what creates the hidden
                // part of each cycle described for scanPos.
                if (scanY in 0f..size.height) {
                    val lineHeight = 2.dp.toPx()
                    // Blurred glow under the scan line, then the line itself as a faded gradient
                    drawIntoCanvas { canvas ->
                        val paint = Paint().apply {
                            color = Brand.copy(alpha = 0.5f)
                            // The 15dp blur on a 2dp-high rect spreads a soft halo well above and
                            // below the thin line.
                            asFrameworkPaint().maskFilter = BlurMaskFilter(15.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
                        }
                        canvas.drawRect(0f, scanY, size.width, scanY + lineHeight, paint)
                    }
                    // The horizontal gradient fades the line out toward both side edges. alpha 0.5
                    // halves its strength so it stays subtle over the text.
                    drawRect(
                        brush = Brush.horizontalGradient(listOf(Color.Transparent, Brand, Color.Transparent)),
                        topLeft = Offset(0f, scanY),
                        size = Size(size.width, lineHeight),
                        alpha = 0.5f
                    )
                }
            }
            .clickable { }
            .padding(20.dp)
    ) {

        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {

                    // The 1dp padding over a Brand-to-BrandDark gradient leaves a 1dp gradient
                    // frame around the inner dark box. cssGlow is placed before clip, so its blur
                    // can spill outside the 40dp tile.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .cssGlow(Brand.copy(alpha = 0.15f), 15.dp, 12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brush.linearGradient(listOf(Brand, BrandDark)))
                            .padding(1.dp)
                    ) {
                        // 11dp corners are the outer 12dp minus the 1dp frame, so the inner edge
                        // follows the outer curve evenly.
                        Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(11.dp)).background(Color(0xFF111111))) {
                            Box(modifier = Modifier.fillMaxSize().background(Brand.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                                Icon(Icons.Rounded.FlashOn, contentDescription = "Crown", tint = Brand, modifier = Modifier.size(20.dp))
                            }
                        }
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = "Valvotra PRO",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            )

                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .drawWithContent {

                                        // The scale wraps drawContent, which here includes the
                                        // glow, clip and background that follow in the chain, so
                                        // the dot and its halo pulse together. Layout stays fixed
                                        // at 6dp, so neighbouring text never shifts.
                                        val scale = pulseScale
                                        withTransform({ scale(scale, scale, center) }) {
                                            this@drawWithContent.drawContent()
                                        }
                                    }
                                    .cssGlow(Brand, 8.dp, 3.dp)
                                    .clip(CircleShape)
                                    .background(Brand)
                            )
                        }
                        Text(
                            text ="Восстановить доступ",
                            color = Zinc500,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(White03)
                        .border(1.dp, White08, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    // A brush inside TextStyle fills the glyphs themselves with the brand-to-cyan
                    // blend, instead of colouring the badge behind them.
                    Text(
                        text = "UNLOCK",
                        style = TextStyle(
                            brush = Brush.linearGradient(listOf(Brand, Color(0xFF00E5FF))),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black,
                            fontStyle = FontStyle.Italic,
                            fontFamily = FontFamily.SansSerif,
                            letterSpacing = (-0.5).sp
                        )
                    )
                }

            }

            Spacer(modifier = Modifier.height(24.dp))

            // Bottom alignment keeps the per-month pill level with the price line rather than with
            // the small label above it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "СТОИМОСТЬ",
                        color = Zinc500,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp
                    )
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)) {

                                // Falls back to fixed text when no price is available. The
                                // trailing space in both branches separates this span from the
                                // struck-through one.
                                append(if (proStatus != null) "$proStatus " else "не загрузилась ")
                            }
                            // The struck-through span appears only when both values exist. With
                            // proStatus "X" and a null strikethroughText, only "X " shows. With a
                            // null proStatus, strikethroughText is dropped even if it is set, so a
                            // crossed-out price never appears next to the fallback text.
                            if (proStatus != null && strikethroughText != null) {
                                withStyle(SpanStyle(fontSize = 12.sp, color = Zinc600, textDecoration = TextDecoration.LineThrough, fontWeight = FontWeight.Normal)) {
                                    append(strikethroughText)
                                }
                            }
                        }
                    )
                }

                // Fixed pill next to the price; its unit text does not depend on proStatus.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.copy(alpha = 0.1f))
                        .border(1.dp, Brand.copy(alpha = 0.2f), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(Icons.Rounded.FlashOn, contentDescription = "Zap", tint = Brand, modifier = Modifier.size(14.dp))
                    Text(text ="/ мес", color = Brand, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }

            }
        }
    }
}

/**
 * Static list with no inputs: the first row is highlighted in Brand colours, and the second uses
 * muted grey and near-transparent white.
 */
@Composable
private fun FeaturesListSection() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "ВЫ ПОЛУЧИТЕ",
            color = Zinc600,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(start = 4.dp, bottom = 12.dp)
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Arguments are positional, in FeatureItem's order: icon, tint, circle fill, circle
            // border, title, description, title colour.
            FeatureItem(
                Icons.Rounded.FlashOn,
                Brand,
                Brand.copy(alpha = 0.1f), Brand.copy(alpha = 0.2f),
                "Максимальная скорость",
                "Без ограничений",
                Color.White
            )
            FeatureItem(
                Icons.Rounded.Public,
                Zinc400,
                White05, White05,
                "Все сервера",
                "Разблокировано",
                Color.White.copy(alpha = 0.8f)
            )
        }
    }
}

/**
 * Row layout with a 36dp icon circle, a 12dp gap, then the title over a smaller grey description.
 * The caller picks every colour, so emphasis is decided per item.
 */
@Composable
private fun FeatureItem(
    icon: ImageVector,
    iconColor: Color,
    iconBg: Color,
    iconBorder: Color,
    title: String,
    desc: String,
    titleColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.02f))
            .border(1.dp, White03, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconBg)
                .border(1.dp, iconBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the title next to it already names the feature.
            Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(16.dp))
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                title,
                color = titleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp
            )
            Text(
                desc,
                color = Zinc500,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * 48dp brand-coloured bar that only forwards taps to onClick. The glow uses the same 16dp corner
 * radius as the clip, so the halo follows the button's outline.
 */
@Composable
private fun ActionButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .cssGlow(Brand.copy(alpha = 0.2f), 20.dp, 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brand)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "ПЕРЕЙТИ К ОПЛАТЕ",
            color = AppBlack,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
    }
}

// Draws a blurred rounded rectangle behind the content to imitate a CSS box-shadow glow.
fun Modifier.cssGlow(color: Color, radius: Dp, shapeRadius: Dp = 0.dp, offsetY: Dp = 0.dp): Modifier {
    // drawBehind paints the rect before the element's own content, so the content covers the sharp
    // centre and only the blurred edges show as a halo. The rect spans the element's full bounds;
    // the blur supplies the spread, and drawing beyond the bounds is not clipped unless a clip
    // comes earlier in the chain.
    return this.drawBehind {
        // A zero radius draws nothing at all. It also keeps a zero value away from BlurMaskFilter,
        // which requires a positive radius.
        if (radius == 0.dp) return@drawBehind
        drawIntoCanvas { c ->
            val paint = Paint().apply {
                this.color = color
                // The blur is set on the underlying Android Paint, because the Compose Paint
                // wrapper does not expose mask filters.
                asFrameworkPaint().maskFilter = android.graphics.BlurMaskFilter(radius.toPx(), android.graphics.BlurMaskFilter.Blur.NORMAL)
            }
            // offsetY moves both top and bottom, so the glow keeps its height and only shifts. For
            // example, with offsetY 4dp on a 48dp-tall element, the rect spans 4dp to 52dp.
            c.drawRoundRect(0f, offsetY.toPx(), size.width, size.height + offsetY.toPx(), shapeRadius.toPx(), shapeRadius.toPx(), paint)
        }
    }
}

@Preview(showBackground = true, device = "id:pixel_perfect")
@Composable
fun PreviewValvotraTrialExpiredModal() {
    // Uses the defaults, so proStatus is null and the preview shows the fallback price text with
    // no struck-through span.
    ValvotraTrialExpiredModal(
        onCloseClick = {},
        onUpgradeClick = {}
    )
}
