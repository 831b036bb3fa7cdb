/*
 * Shows one news item as a full-screen modal: a dimmed scrim behind a centred card with a label,
 * the title, a scrolling body and a confirm button. The scrim and the button both call onDismiss,
 * while taps on the card's content are swallowed so they don't fall through to the scrim. The
 * modal holds no visibility state of its own, so the caller decides when it is shown and hides it
 * in onDismiss.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.zinc400

/**
 * Окно важной новости поверх всего: заголовок, текст со ссылками и кнопка «Понятно».
 * Закрывается кнопкой или тапом по затемнению (onDismiss).
 */
@Composable
fun ImportantNewsModal(item: NewsItem, onDismiss: () -> Unit) {
    // The scrim fills the screen and dismisses on any tap that reaches it; indication = null means
    // no ripple spreads across the dimmed area.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        GlassSurface(modifier = Modifier.fillMaxWidth().padding(24.dp), cornerRadius = 24.dp) {
            // The empty clickable consumes taps on the card's content so they never reach the
            // scrim and close the modal. Padding comes after it, so the 20dp margin is covered
            // too.
            Column(
                Modifier.clickable(remember { MutableInteractionSource() }, indication = null) {}.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("ВАЖНО", fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, color = brand)
                Text(item.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
                // The body is capped at 360dp and scrolls inside that height, so long content
                // can't push the button down without limit.
                Box(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    NewsLinkText(text = item.content, color = zinc400, fontSize = 14.sp, lineHeight = 20.sp)
                }
                // Background comes before clickable and padding, so the brand fill and the tap
                // area both span the 12dp vertical padding around the label.
                Text(
                    "Понятно",
                    modifier = Modifier.fillMaxWidth().background(brand, RoundedCornerShape(14.dp))
                        .clickable(onClick = onDismiss).padding(vertical = 12.dp),
                    color = appBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}
