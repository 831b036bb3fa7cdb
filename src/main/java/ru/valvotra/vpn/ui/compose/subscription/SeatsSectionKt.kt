package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val Zinc300 = Color(0xFFD4D4D8)

private val UNLINK_ICON_SIZE = 36.dp

@Composable
private fun SeatUnlinkIcon(
    pair: Pair<String, () -> Unit>,
    imminent: Boolean = false
) {
    // The first value becomes the content description, and the second value runs on click.
    val (label, onClick) = pair
    // An imminent seat fades to 0.45 over 250 ms but stays clickable. Only its accessibility click
    // label changes.
    val alpha by animateFloatAsState(
        targetValue = if (imminent) 0.45f else 1f,
        animationSpec = tween(250),
        label = "staleSeatAction",
    )
    // Alpha is applied through graphicsLayer, so the fill, border and glyph fade together.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .graphicsLayer { this.alpha = alpha }
            .size(UNLINK_ICON_SIZE)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape)
            .clickable(
                onClickLabel = if (imminent) "обновить места" else null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
    ) {
        Canvas(Modifier.size(16.dp)) {
            unlinkGlyph(Zinc300)
        }
    }
}

/**
 * Input is trimmed and lowercased before matching, so " PC " or "Phone" still match. Null, blank
 * or any other value gives UNKNOWN.
 */
fun seatAvatar(deviceKind: String?): SeatAvatar = when (deviceKind?.trim()?.lowercase()) {
    "pc" -> SeatAvatar.PC
    "phone" -> SeatAvatar.PHONE
    else -> SeatAvatar.UNKNOWN
}
