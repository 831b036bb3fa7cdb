/*
 * Draws two selectable price cards for a tariff picker: a wide featured card for a fixed one-year
 * plan with a badge that overlaps its top edge, and a compact card for other plans. Neither card
 * holds state. Price, discount and selection all come from the caller, and a tap only calls
 * onClick, so the look changes only when the caller recomposes with a new isSelected. Selection
 * moves the border, the text colour and a glow to the brand colour. A struck-through old price
 * above a new one appears only when discountPercent is above zero and discountedPrice is not null.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont

/**
 * Hero-карточка тарифа "1 год".
 */
@Composable
fun HeroTariffCard(
    price: Int,
    monthlyPrice: Int?,
    discountPercent: Int,
    discountedPrice: Int?,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When unselected, the border is white at 8% alpha, so the card outline stays faintly visible
    // on the near-black fill.
    val borderColor = if (isSelected) brand else Color.White.copy(alpha = 0.08f)

    // The caller's modifier goes on this Box rather than on the card. Size or padding from the
    // caller therefore wraps both the card and the badge Row that is layered over it.
    Box(modifier = modifier.fillMaxWidth()) {
        // Modifier order matters here. The shadow comes before clip, so the glow is drawn outside
        // the rounded shape instead of being clipped away. Background after clip gets the rounded
        // corners. Clickable comes before padding, so the whole card, padding included, takes
        // taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isSelected) {
                        // The shadow is added only when the card is selected. Ambient and spot
                        // colours are both brand at 15% alpha, which gives a tinted glow instead
                        // of a grey drop shadow.
                        Modifier.shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(20.dp),
                            ambientColor = brand.copy(alpha = 0.15f),
                            spotColor = brand.copy(alpha = 0.15f),
                        )
                    } else Modifier
                )
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF0A0D0B))
                .then(
                    if (isSelected) {
                        // When selected, this gradient is drawn over the solid dark fill. An end
                        // offset of positive infinity on both axes makes Compose's linear gradient
                        // reach the far bottom-right corner of the drawn area, so brand at 15%
                        // fades to transparent across the diagonal.
                        Modifier.background(
                            brush = Brush.linearGradient(
                                colors = listOf(brand.copy(alpha = 0.15f), Color.Transparent),
                                start = Offset(0f, 0f),
                                end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                            )
                        )
                    } else Modifier
                )
                .border(1.dp, borderColor, RoundedCornerShape(20.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Название тарифа + цена в одну строку
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title and subtitle are fixed strings here, not parameters, so this card always
                // describes the one-year plan.
                Column {
                    Text(
                        text = "1 год",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "Оптимальный выбор",
                        color = Color(0xFF71717A),
                        fontSize = 12.sp,
                    )
                }

                // Цена с перечёркнутой предыдущей при скидке
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    // Both checks are needed before the old price is struck through. For example,
                    // price 2990, discountPercent 20 and discountedPrice 2390 show a grey "2990 ₽"
                    // above a large "2390 ₽". A zero percent or a null discountedPrice takes the
                    // else branch and shows only price.
                    if (discountPercent > 0 && discountedPrice != null) {
                        // The old price is grey, struck through and 10sp smaller than the current
                        // price, so the discounted figure reads first.
                        Text(
                            text = "$price ₽",
                            color = Color(0xFF71717A),
                            fontSize = 18.sp,
                            textDecoration = TextDecoration.LineThrough,
                            fontFamily = jetBrainsMonoFont,
                        )
                        // When selected, the current price turns brand-coloured and gets a Shadow
                        // with zero offset and blur 8, which draws as a glow around the glyphs.
                        // The style starts from LocalTextStyle, and the explicit colour, size,
                        // weight and font arguments still override it.
                        Text(
                            text = "$discountedPrice ₽",
                            color = if (isSelected) brand else Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = jetBrainsMonoFont,
                            style = if (isSelected) LocalTextStyle.current.copy(
                                shadow = Shadow(
                                    color = brand.copy(alpha = 0.4f),
                                    offset = Offset.Zero,
                                    blurRadius = 8f,
                                )
                            ) else LocalTextStyle.current,
                        )
                    } else {
                        // This has the same look as the discounted price. It shows the plain price
                        // when no discount is shown.
                        Text(
                            text = "$price ₽",
                            color = if (isSelected) brand else Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = jetBrainsMonoFont,
                            style = if (isSelected) LocalTextStyle.current.copy(
                                shadow = Shadow(
                                    color = brand.copy(alpha = 0.4f),
                                    offset = Offset.Zero,
                                    blurRadius = 8f,
                                )
                            ) else LocalTextStyle.current,
                        )
                    }
                    // The monthly figure is shown only when the caller passes one. It is not
                    // computed from price here, and the tilde marks it as approximate.
                    if (monthlyPrice != null) {
                        Text(
                            text = "~$monthlyPrice ₽/мес",
                            color = Color(0xFF71717A),
                            fontSize = 12.sp,
                            fontFamily = jetBrainsMonoFont,
                        )
                    }
                }
            }
        }

        // Бейдж — выходит за верхний край карточки (отрицательный offset)
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-14).dp)
                .then(
                    if (isSelected) {
                        // offset moves the badge up 14dp without changing layout, so it draws
                        // above the Box's top edge. The caller must leave room above the card, or
                        // the badge can overlap whatever sits there. When selected, the badge gets
                        // a larger brand-tinted shadow. When unselected, a smaller dark shadow
                        // still lifts it off the card border.
                        Modifier.shadow(
                            elevation = 8.dp,
                            shape = CircleShape,
                            ambientColor = brand.copy(alpha = 0.4f),
                        )
                    } else Modifier.shadow(elevation = 4.dp, shape = CircleShape, ambientColor = Color.Black.copy(alpha = 0.5f))
                )
                .background(
                    if (isSelected) brand else Color(0xFF151A17),
                    RoundedCornerShape(50)
                )
                .border(
                    1.dp,
                    if (isSelected) Color.Transparent else Color.White.copy(alpha = 0.05f),
                    RoundedCornerShape(50)
                )
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Black is used on the brand-filled badge when selected, and grey on the dark badge
            // otherwise.
            Text("👑", color = if (isSelected) Color.Black else Color(0xFF71717A), fontSize = 11.sp)
            // The badge text depends only on discountPercent, not on discountedPrice. For example,
            // 15 gives "СКИДКА 15%" and 0 gives "ПОПУЛЯРНЫЙ".
            Text(
                text = if (discountPercent > 0) "СКИДКА $discountPercent%" else "ПОПУЛЯРНЫЙ",
                color = if (isSelected) Color.Black else Color(0xFF71717A),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
        }
    }
}

/**
 * Компактная карточка микро-тарифа.
 */
@Composable
fun MicroTariffCard(
    label: String,
    price: Int,
    discountPercent: Int,
    discountedPrice: Int?,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The border is brand-coloured when selected and almost invisible white otherwise.
    val borderColor = if (isSelected) brand else Color.White.copy(alpha = 0.05f)
    // When selected, the fill switches to a slightly lighter, green-tinted dark shade, so the
    // change shows even without the gradient the hero card uses.
    val bg = if (isSelected) Color(0xFF0D1612) else Color(0xFF0A0E0C)

    // Unlike the hero card, the caller's modifier goes straight on this Column with no
    // fillMaxWidth, so the caller sets the width. It uses the same shadow, clip, background,
    // border, clickable and padding order as HeroTariffCard, for the same reasons.
    Column(
        modifier = modifier
            .then(
                if (isSelected) {
                    // The shadow is added only when selected. Only ambientColor is passed, at
                    // brand 10%, so the spot colour keeps the shadow default.
                    Modifier.shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = brand.copy(alpha = 0.1f),
                    )
                } else Modifier
            )
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unlike the hero title, the label comes from the caller. It turns brand-coloured when
        // selected and is light grey otherwise.
        Text(
            text = label,
            color = if (isSelected) brand else Color(0xFFA1A1AA),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // This is a fixed 6dp gap between the label and the price block, whichever price branch
        // follows.
        Spacer(Modifier.height(6.dp))
        // This uses the same rule as the hero card: the struck-through old price appears only with
        // a positive percent and a non-null discountedPrice.
        if (discountPercent > 0 && discountedPrice != null) {
            // The old price is grey and struck through, at 14sp against 18sp for the current
            // price.
            Text(
                text = "$price ₽",
                color = Color(0xFF71717A),
                fontSize = 14.sp,
                textDecoration = TextDecoration.LineThrough,
                fontFamily = jetBrainsMonoFont,
            )
            // The discounted price gets the same glow as on the hero card when selected, but at
            // 18sp SemiBold instead of 28sp Bold.
            Text(
                text = "$discountedPrice ₽",
                color = if (isSelected) brand else Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jetBrainsMonoFont,
                style = if (isSelected) LocalTextStyle.current.copy(
                    shadow = Shadow(
                        color = brand.copy(alpha = 0.4f),
                        offset = Offset.Zero,
                        blurRadius = 8f,
                    )
                ) else LocalTextStyle.current,
            )
        } else {
            // This shows the plain price when no discount is shown, styled like the discounted
            // price above.
            Text(
                text = "$price ₽",
                color = if (isSelected) brand else Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jetBrainsMonoFont,
                style = if (isSelected) LocalTextStyle.current.copy(
                    shadow = Shadow(
                        color = brand.copy(alpha = 0.4f),
                        offset = Offset.Zero,
                        blurRadius = 8f,
                    )
                ) else LocalTextStyle.current,
            )
        }
    }
}
