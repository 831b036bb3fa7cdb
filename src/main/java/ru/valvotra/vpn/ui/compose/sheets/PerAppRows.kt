package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.ui.compose.theme.InterFont

/** Цвета листа раздельного режима. */
object ProtocolColors {
    val ColorOnSurface = Color(0xFFFFFFFF)
    val ColorOnSurfaceMute = Color(0xFFA1A1AA)
    val ColorAccent = Color(0xFF00FFA3)
    val ColorField = Color.White.copy(alpha = 0.06f)
}

/** Поле поиска по названию и пакету. */
@Composable
fun RoutingSearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ProtocolColors.ColorField)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), tint = ProtocolColors.ColorOnSurfaceMute)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (query.isEmpty()) Text("Поиск приложений", color = ProtocolColors.ColorOnSurfaceMute, fontSize = 14.sp, fontFamily = InterFont)
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.testTag("perapp_search"),
                singleLine = true,
                textStyle = TextStyle(color = ProtocolColors.ColorOnSurface, fontSize = 14.sp, fontFamily = InterFont),
                cursorBrush = SolidColor(ProtocolColors.ColorAccent),
            )
        }
    }
}

/** Список приложений ещё загружается. */
@Composable
fun PerAppLoadingPlaceholder(modifier: Modifier = Modifier) {
    Box(modifier.testTag("perapp_loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = ProtocolColors.ColorAccent, strokeWidth = 2.dp)
    }
}

/** По запросу ничего не найдено. */
@Composable
fun EmptySearchPlaceholder(modifier: Modifier = Modifier) {
    Box(modifier.testTag("perapp_empty"), contentAlignment = Alignment.Center) {
        Text("Ничего не найдено", color = ProtocolColors.ColorOnSurfaceMute, fontSize = 14.sp, fontFamily = InterFont)
    }
}

/**
 * Строка приложения: иконка, название, пакет и переключатель «через VPN». Состояние
 * переключателя — [PerAppRoutingPolicy.rowDisplay]: в глобальном режиме и у жёсткого ядра он
 * не нажимается.
 */
@Composable
fun PerAppToneRow(
    app: AppInfo,
    isGlobal: Boolean,
    onToggle: (pkg: String, vpn: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val display = PerAppRoutingPolicy.rowDisplay(isGlobal, app.throughVpn, app.hardLocked)
    Row(
        modifier = modifier
            .testTag("perapp_row_${app.packageName}")
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(ProtocolColors.ColorField)) {
            app.icon?.let { Image(it, null, Modifier.size(36.dp)) }
        }
        Column(Modifier.weight(1f)) {
            Text(
                app.label, color = ProtocolColors.ColorOnSurface, fontSize = 14.sp, fontFamily = InterFont,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                app.packageName, color = ProtocolColors.ColorOnSurfaceMute, fontSize = 11.sp, fontFamily = InterFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (display.hardLocked) {
            Icon(Icons.Rounded.Lock, "Не меняется", Modifier.size(16.dp), tint = ProtocolColors.ColorOnSurfaceMute)
        }
        Switch(
            checked = display.throughVpn,
            onCheckedChange = { onToggle(app.packageName, it) },
            modifier = Modifier.testTag("perapp_switch_${app.packageName}"),
            enabled = display.interactive,
            colors = SwitchDefaults.colors(checkedTrackColor = ProtocolColors.ColorAccent),
        )
    }
}
