package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * With wrap false the caption stays on one line; with wrap true it may take any number of lines.
 * softWrap and maxLines must change together.
 */
@Composable
private fun Caption(
    text: String,
    color: Color = Zinc500,
    modifier: Modifier = Modifier,
    wrap: Boolean = false,
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = 9.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.sp,
    softWrap = wrap,
    maxLines = if (wrap) Int.MAX_VALUE else 1,
)

internal const val TITLE_MAX_LINES = 2

private const val STALE_ALPHA = 0.45f

private const val PRICE_FADE_MS = 250

private const val PRICE_SLOT_TEMPLATE_RUB = 999

private const val STALE_TAP_LABEL = "обновить места"

private val Brand = Color(0xFF00FFA3)

private val Amber = Color(0xFFFFB800)

private val Ink = Color(0xFFFFFFFF).copy(alpha = 0.9f)

private val Zinc400 = Color(0xFFA1A1AA)

private val Zinc500 = Color(0xFF71717A)

private val SeatIconBg = Color(0x0DFFFFFF)

private val SeatIconBorder = Color(0x0FFFFFFF)

private val OwnIconBorder = Color(0x4000FFA3)

private val SeatDivider = Color(0x0AFFFFFF)

private val Zinc300 = Color(0xFFD4D4D8)

private val CalmSurface = Color.White.copy(alpha = 0.04f)

private val CalmOutline = Color.White.copy(alpha = 0.08f)

private val Danger = Color(0xFFEF4444)

private val SeatsLine = Color(0x4D00FFA3)

private val FactsDivider = Color(0x0DFFFFFF)

private val UNLINK_ICON_SIZE = 36.dp

private const val PROGRAM_UNLINK_TITLE = "Отвязать устройство?"

private const val GUEST_UNLINK_TITLE = "Отвязать гостя?"

/**
 * An 8 dp spacer above a full-width 1 dp divider line.
 */
@Composable
fun SubscriptionDatesDivider() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        // Only the line carries the test tag, so tests find the divider itself and not the spacer
        // above it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(FactsDivider)
                .testTag("subscription_card_dates_line"),
        )
    }
}

@Composable
fun MethodThumbView(thumb: MethodThumb) {
    Box(
        modifier = Modifier
            .size(22.dp, 15.dp)
            .testTag("subscription_method_thumb")
            .methodFace(thumb.face, RoundedCornerShape(4.dp), 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A thumb without a mark still draws its face, with nothing centred on it.
        thumb.mark?.let { mark ->
            val ink = markInkOn(thumb.face, mark)
            PaymentMark(mark, ink, thumbMarkHeight(mark))
        }
    }
}

// Mark height inside the 22×15 thumbnail.
private fun thumbMarkHeight(mark: PayMark): Dp = when (mark) {
    // The when has no else branch, so adding a PayMark value will not compile until its height is
    // set here.
    PayMark.SBP -> 10.dp
    PayMark.SBER_PAY -> 6.dp
    PayMark.T_PAY -> 6.dp
    PayMark.CARD -> 8.dp
}
