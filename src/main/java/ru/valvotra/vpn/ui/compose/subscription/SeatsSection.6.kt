package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
private val Zinc300 = Color(0xFFD4D4D8)
private val CalmSurface = Color.White.copy(alpha = 0.04f)
private val CalmOutline = Color.White.copy(alpha = 0.08f)
private val Danger = Color(0xFFEF4444)

/** Заметка о подарке; отказ подсвечивается красным и получает заголовок. */
@Composable
private fun GiftNoteView(note: GiftNote, onClick: () -> Unit) {
    val refused = note.kind == GiftNote.Kind.REFUSED
    // The whole note is merged into one accessibility node marked as a polite live region. Screen
    // readers then read it as one announcement when it appears or changes, without interrupting
    // current speech.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (refused) Danger.copy(alpha = 0.06f) else CalmSurface)
            .border(1.dp, if (refused) Danger.copy(alpha = 0.3f) else CalmOutline, RoundedCornerShape(14.dp))
            .padding(12.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (refused) {
            // A null heading falls back to the fixed refusal title, so a refused note always shows
            // a heading.
            Text(
                text = note.heading ?: "Не удалось отвязать подарок",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // In a refused note the body sits under the heading, so it is drawn dimmer and 1sp
        // smaller.
        Text(
            text = note.text,
            color = if (refused) Zinc400 else Zinc300,
            fontSize = if (refused) 11.sp else 12.sp,
            lineHeight = 15.sp
        )
        // The onClick callback can only fire through this button, so it does nothing while support
        // is false.
        if (note.support) {
            Spacer(Modifier.height(6.dp))
            // Clickable comes after clip, so the ripple keeps the rounded shape. It comes before
            // padding, so the padded area is also tappable.
            Box(
                modifier = Modifier
                    .defaultMinSize(minHeight = 40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Написать в поддержку",
                    color = Zinc300,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
