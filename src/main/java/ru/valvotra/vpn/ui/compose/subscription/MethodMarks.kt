package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.ui.unit.Dp

import ru.valvotra.vpn.R

// MARK: - Method mark rendering
//
// Payment logos are shipped as drawable files, not drawn here. Which file to show,
// per method and per ink (white/dark/native), is resolved in [markRes]. Only the
// CARD mark is tinted, by [cardTint].

/** Dark neutral for payment-mark ink. */
private val MarkInkDark = Color(0xFF020503)

/** Light native color of the vector CARD mark. */
private val CardMarkLight = Color(0xFFDCE6E0)

/**
 * A payment method's mark, at exactly the given height. `requiredSize` keeps it
 * from being resized by its parent, so swapping the mark cannot change layout.
 */
@Composable
fun PaymentMark(mark: PayMark, ink: MarkInk, height: Dp, modifier: Modifier = Modifier) {
    // The width comes from aspectOf, so each mark keeps its proportions at any height.
    // ContentScale.Fit scales without cropping if the file's own ratio differs.
    Image(
        painter = painterResource(markRes(mark, ink)),
        contentDescription = null,
        modifier = modifier
            .testTag("subscription_method_mark")
            .requiredSize(height * aspectOf(mark), height),
        contentScale = ContentScale.Fit,
        // Only CARD is a monochrome glyph, so it tints to the ink here. The other
        // marks are full-color files chosen in [markRes] and are drawn untinted.
        colorFilter = if (mark == PayMark.CARD) ColorFilter.tint(cardTint(ink)) else null,
    )
}

/** The mark's drawn width ÷ its height. */
private fun aspectOf(mark: PayMark): Float = when (mark) {
    // Width is height times this ratio, e.g. a 24 dp CARD mark is about 29.6 dp wide and a 24 dp
    // SBP mark about 20.8 dp.
    PayMark.CARD -> 1.2352941f
    PayMark.SBP -> 0.8661319f
    PayMark.SBER_PAY -> 2.770652f
    PayMark.T_PAY -> 3.2436974f
}

/**
 * The drawable to show for [mark] in [ink] (see [markInkOn]). SBP has a white and a
 * native file, SberPay a white, a dark and a native one, T-Pay a dark and a native
 * one; `CARD` always uses `card_mark`, tinted by [cardTint].
 */
private fun markRes(mark: PayMark, ink: MarkInk): Int = when (mark) {
    // SBP has no dark file, so DARK falls back to the native logo along with NATIVE.
    PayMark.SBP -> if (ink == MarkInk.WHITE) R.drawable.sbp_logo_white else R.drawable.sbp_logo
    PayMark.SBER_PAY -> when (ink) {
        MarkInk.WHITE -> R.drawable.sberpay_logo_white
        MarkInk.DARK -> R.drawable.sberpay_logo_ink
        MarkInk.NATIVE -> R.drawable.sberpay_logo
    }
    // T-Pay has no white file, so WHITE falls back to the native logo along with NATIVE.
    PayMark.T_PAY -> if (ink == MarkInk.DARK) R.drawable.tpay_logo_ink else R.drawable.tpay_logo
    PayMark.CARD -> R.drawable.card_mark
}

/**
 * The tint of the vector CARD mark. A card is a monochrome glyph, so it follows the
 * ink of the pill it sits on.
 */
private fun cardTint(ink: MarkInk): Color = when (ink) {
    MarkInk.WHITE -> Color.White
    MarkInk.DARK -> MarkInkDark
    // NATIVE still tints, because the card glyph always carries a color filter.
    MarkInk.NATIVE -> CardMarkLight
}
