/*
 * Renders a titled group of menu rows inside one bordered card. Each row is built from a
 * MenuItem's icon, title, optional subtitle and onClick, with a thin divider between neighbouring
 * rows.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.borderSubtle
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.surfaceDark
import ru.valvotra.vpn.ui.compose.theme.textSecondary

/**
 * Раздел меню профиля: заголовок и карточка со строками [MenuItem]; тап по строке вызывает её onClick.
 */
@Composable
fun MenuSection(title: String, items: List<MenuItem>, modifier: Modifier = Modifier) {
    // One shape is shared by the border and the Card, so the 1dp outline follows the same 20dp
    // corners as the card's fill.
    val shape = RoundedCornerShape(20.dp)
    // The caller's modifier comes first and fillMaxWidth is chained after it.
    Column(modifier.fillMaxWidth()) {
        Text(
            title, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, color = textSecondary,
        )
        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, borderSubtle, shape),
            shape = shape,
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
        ) {
            // An empty list still draws the title and an empty bordered card. In each row,
            // clickable sits before padding, so the whole padded row is the tap target.
            items.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = item.onClick)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With contentDescription = null the icons are skipped by accessibility
                    // services, which read the row's text instead.
                    Icon(item.icon, contentDescription = null, tint = brand, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) takes the width left over by the fixed-size icons and spacer,
                    // which pushes the chevron to the end edge.
                    Column(Modifier.weight(1f)) {
                        Text(item.title, fontSize = 15.sp, color = Color.White)
                        // A null subtitle draws nothing, leaving a single-line row.
                        item.subtitle?.let { Text(it, fontSize = 12.sp, color = textSecondary) }
                    }
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = textSecondary, modifier = Modifier.size(18.dp))
                }
                // A divider follows each row except the last. With 3 items, indices 0 and 1 get
                // one and index 2 (lastIndex) gets none; a single item gets no divider.
                if (index < items.lastIndex) HorizontalDivider(thickness = 1.dp, color = borderSubtle)
            }
        }
    }
}
