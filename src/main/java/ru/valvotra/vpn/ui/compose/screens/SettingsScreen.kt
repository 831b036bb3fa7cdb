/*
 * Renders the settings screen as one scrolling column of three titled cards (connection, routing,
 * security), followed by a version label. State comes from three places. Auto-connect is read from
 * and written to a StartOnBootStore. Routing mode and the per-app list are collected from the
 * optional VpnViewModel's flows. Kill switch and DNS protection are saveable local booleans.
 * Toggles write outward: auto-connect updates the store and then its local state, while the
 * routing toggle only calls the view model and waits for its flow to echo the new value back.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.receiver.MemoryStartOnBoot
import ru.valvotra.vpn.receiver.MmkvStartOnBoot
import ru.valvotra.vpn.receiver.StartOnBootStore
import ru.valvotra.vpn.ui.compose.components.PerAppRulesRow
import ru.valvotra.vpn.ui.compose.components.SettingToggleItem
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.borderSubtle
import ru.valvotra.vpn.ui.compose.theme.brandAccent
import ru.valvotra.vpn.ui.compose.theme.LocalNavBarHeight
import ru.valvotra.vpn.ui.compose.theme.surfaceDark
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.theme.textTertiary
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * With no view model, the default store is a remembered MemoryStartOnBoot. It is kept across
 * recompositions, so the auto-connect toggle still holds its value while the screen stays
 * composed. With a view model, the MmkvStartOnBoot store is used.
 */
@Composable
fun SettingsScreen(
    vpnViewModel: VpnViewModel? = null,
    onShowPerAppRouting: () -> Unit = {},
    startOnBoot: StartOnBootStore =
        if (vpnViewModel != null) MmkvStartOnBoot else remember { MemoryStartOnBoot() },
) {
    // The state is keyed on startOnBoot, so passing a different store re-reads isOn() from it.
    // This uses plain remember rather than rememberSaveable, so after recreation the value comes
    // from the store again.
    val autoConnect = remember(startOnBoot) { mutableStateOf(startOnBoot.isOn()) }
    // rememberSaveable keeps this flag across configuration changes. It lives only in this
    // composable.
    var killSwitch by rememberSaveable { mutableStateOf(false) }
    var dnsProtection by rememberSaveable { mutableStateOf(true) }

    // The flow is collected only while the lifecycle is at least STARTED. Without a view model,
    // the fallback state stays false.
    val isGlobal by vpnViewModel?.isGlobalRouting?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf(false) }
    val perAppApps by vpnViewModel?.perAppApps?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf(emptyList<AppInfo>()) }
    // The filter runs again only when perAppApps changes. For example, five apps with two marked
    // throughVpn = false give a two-item bypassApps, and the row shows 2.
    val bypassApps = remember(perAppApps) { perAppApps.filter { !it.throughVpn } }

    val cardShape = RoundedCornerShape(28.dp)

    // The background is applied before verticalScroll, so it fills the viewport. The padding comes
    // after, so it scrolls with the content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(appBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Text(
            "Настройки", modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.9f),
        )

        // ---- Соединение ----
        Text(
            "Соединение", modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, color = textSecondary,
        )
        // The border uses the same 28.dp cardShape as the card, so the outline follows the rounded
        // corners.
        Card(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, borderSubtle, cardShape),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
        ) {
            // The store is written first, and the local state is updated only after set returns.
            SettingToggleItem(
                "Автоподключение", autoConnect.value,
                { startOnBoot.set(it); autoConnect.value = it },
                subtitle = "Подключаться при запуске приложения",
            )
            SettingToggleItem(
                "Kill Switch", killSwitch , { killSwitch = it },
                subtitle = "Блокировать трафик без VPN",
                showDivider = false,
            )
        }

        Spacer(Modifier.height(24.dp))

        // ---- Маршрутизация ----
        Text(
            "Маршрутизация", modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, color = textSecondary,
        )
        Card(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, borderSubtle, cardShape),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
        ) {
            // The toggle does not change isGlobal directly. The new value appears only when the
            // view model's flow emits it. Without a view model, the switch stays off.
            SettingToggleItem(
                "Весь трафик через VPN",
                isGlobal,
                { vpnViewModel?.setRoutingMode(it) },
                subtitle = if (isGlobal) "Все сайты через VPN-сервер"
                    else "Российские сайты открываются напрямую",
                showDivider = true,
            )
            // Rules are loaded before the navigation callback runs. With a null view model, only
            // onShowPerAppRouting is called.
            PerAppRulesRow(
                bypassApps,
                bypassApps.size,
                { vpnViewModel?.loadPerAppRules(); onShowPerAppRouting() },
            )
        }

        Spacer(Modifier.height(24.dp))

        // ---- Безопасность ----
        Text(
            "Безопасность", modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, color = textSecondary,
        )
        Card(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, borderSubtle, cardShape),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes up the free width, which pushes the protocol label to the row's
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text("Протокол шифрования", fontSize = 15.sp, color = Color.White)
                }
                Text(
                    "VLESS + Reality", fontSize = 13.sp, color = brandAccent,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The row above is not a SettingToggleItem, so the divider after it is drawn by hand.
            HorizontalDivider(thickness = 1.dp, color = borderSubtle)
            // As the last item in the card, it is shown without a divider.
            SettingToggleItem(
                "DNS защита", dnsProtection, { dnsProtection = it },
                subtitle = "Использовать защищённый DNS",
                showDivider = false,
            )
        }

        Spacer(Modifier.height(32.dp))
        Text(
            "Версия 1.0.57",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            fontSize = 12.sp, color = textTertiary,
        )
        // This spacer, together with the nav-bar-height spacer below it, adds to the scrollable
        // height so the version label can scroll clear of the navigation bar.
        Spacer(Modifier.height(16.dp))
        // Отступ на высоту нав-панели.
        Spacer(Modifier.height(LocalNavBarHeight.current))
    }
}
