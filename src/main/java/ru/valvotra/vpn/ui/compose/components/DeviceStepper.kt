package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.subscription.sheetText
import ru.valvotra.vpn.ui.compose.theme.brandAccent

/**
 * Счётчик [value] с кнопками ‹/›. Кнопки задисейблены на границах
 * [min]..[max]. Центральная цифра — крупный жирный шрифт в одну строку,
 * смена значения анимируется плавным переходом.
 */
@Composable
fun DeviceStepper(
    value: Int,
    onValue: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 1,
    max: Int = 15,
) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFF232324))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled once value reaches min, so this never emits min - 1. If value already starts
        // below min, only the forward button stays enabled.
        StepButton(Icons.Default.ChevronLeft, value > min) { onValue(value - 1) }
        // The fixed 40.dp width keeps both buttons in place when the digit count changes, e.g.
        // from 9 to 10; softWrap off and maxLines 1 keep two digits on one line.
        Crossfade(
            targetState = value,
            modifier = Modifier.width(40.dp),
            label = "deviceStepper",
        ) { v ->
            Text(
                text = v.toString(),
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                style = sheetText(24, 28, FontWeight.Bold, tight = true, letter = (-0.5).sp),
            )
        }
        // Disabled at max. With the default 15, pressing at 14 emits 15, and then this button
        // turns off.
        StepButton(Icons.Default.ChevronRight, value < max) { onValue(value + 1) }
    }
}

@Composable
private fun StepButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(40.dp)) {
        // The disabled state is shown only by the 35% alpha tint; the icon itself stays the same.
        Icon(
            icon,
            contentDescription = null,
            tint = if (enabled) brandAccent else brandAccent.copy(alpha = 0.35f),
            modifier = Modifier.size(24.dp),
        )
    }
}
