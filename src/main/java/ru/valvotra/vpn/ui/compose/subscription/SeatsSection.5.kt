package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Zinc400 = Color(0xFFA1A1AA)
private val Danger = Color(0xFFEF4444)

@Composable
private fun SeatsRefreshNote(s: String) {
    // A polite live region reads the new note after current speech ends rather than interrupting
    // it.
    Text(
        text = s,
        color = Zinc400,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/** Price label in the form "от N ₽". */
private fun slotPriceText(rub: Int): String = "от $rub ₽"

@Composable
private fun SeatsErrorNote(s: String) {
    // Title and detail are merged into one polite live region, so a screen reader reads them as a
    // single update when the error appears or changes. Clip comes before background so the tint
    // stays inside the rounded corners, and padding comes last so the text sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
            .clip(RoundedCornerShape(14.dp))
            .background(Danger.copy(alpha = 0.06f))
            .border(1.dp, Danger.copy(alpha = 0.30f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Не удалось отвязать устройство",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The fixed heading stays the same; only this line carries the error text that was passed
        // in.
        Text(
            text = s,
            color = Zinc400,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}
