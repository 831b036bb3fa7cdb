/*
 * Draws the quick-reply chip at one list index and hands its option to a callback on click. One
 * interaction source feeds both the clickable and the press state. That press state drives the
 * scale, the border and the background tint, so the visuals track real presses. The enabled flag
 * only gates clicking.
 */
package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.brand

internal class QuickReplyChipItem(
    private val enabled: Boolean,
    private val onChipClick: (QuickReplyOption) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for QUICK_REPLY_OPTIONS, and the scope parameter goes unused.
        val item = QUICK_REPLY_OPTIONS[index]
        // This is remembered so the same source survives recomposition and stays tied to the
        // clickable below.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        // The scale animates toward 0.95 while pressed and springs back to 1 on release.
        val chipScale by animateFloatAsState(
            targetValue = if (isPressed) 0.95f else 1f,
            animationSpec = spring(stiffness = 1500f),
            label = "compactChipScale",
        )
        // The order matters. Clip comes first so the fill stays inside the 12dp corners. Clickable
        // comes before padding so the padded area also takes taps. With indication null, the only
        // press feedback is alpha 0.1 to 0.25 on the border and 0.03 to 0.08 on the fill.
        Box(
            modifier =
                Modifier
                    .graphicsLayer {
                        // Reading chipScale inside the graphicsLayer block applies it at draw
                        // time, so animation frames avoid recomposition.
                        scaleX = chipScale
                        scaleY = chipScale
                    }.clip(RoundedCornerShape(12.dp))
                    .border(
                        width = 1.dp,
                        color = brand.copy(alpha = if (isPressed) 0.25f else 0.1f),
                        shape = RoundedCornerShape(12.dp),
                    ).background(brand.copy(alpha = if (isPressed) 0.08f else 0.03f))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        onClick = { onChipClick(item) },
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The label is kept to a single line.
            Text(
                text = item.label,
                color = brand.copy(alpha = 0.55f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
