package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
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
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.borderSubtle
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.surfaceDark

/**
 * Две плитки рядом: «Розыгрыш» и «Поддержка»; на поддержке — число непрочитанных ответов.
 */
@Composable
fun RaffleSupportSection(
    unreadSupport: Int,
    onRaffleClick: () -> Unit,
    onSupportClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Tile(Icons.Default.EmojiEvents, "Розыгрыш", 0, onRaffleClick, Modifier.weight(1f))
        Tile(Icons.Default.SupportAgent, "Поддержка", unreadSupport, onSupportClick, Modifier.weight(1f))
    }
}

@Composable
private fun Tile(icon: ImageVector, title: String, badge: Int, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier.clip(shape).background(surfaceDark).border(1.dp, borderSubtle, shape)
            .clickable(onClick = onClick).padding(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, contentDescription = null, tint = brand, modifier = Modifier.size(22.dp))
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
        }
        if (badge > 0) {
            Box(
                Modifier.align(Alignment.TopEnd).size(20.dp).background(brand, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (badge > 9) "9+" else "$badge", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = appBackground)
            }
        }
    }
}
