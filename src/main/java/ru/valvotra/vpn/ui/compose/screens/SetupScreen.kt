/*
 * Shows the last setup step as a centred full-screen layout whose content depends on one derived
 * flag. SetupScreen reads the app state from the Hilt-provided VpnViewModel and recomposes with
 * each new value, so the layout can switch while the screen is open. The screen does no navigation
 * itself. The back arrow and both buttons only call lambdas supplied by the caller, so the
 * navigation host decides where each one leads. The screen keeps no state of its own and only
 * reads from the model.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brandAccent
import ru.valvotra.vpn.ui.compose.theme.successGreen
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.theme.warningAmber
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Итоговый экран установки. Два состояния:
 *
 *  - Пользователь ещё НЕ оформил подписку → «Для начала работы оформите подписку»
 *    + кнопка «Оформить подписку» (ведёт на экран тарифов)
 *
 *  - Подписка есть → «Приложение установлено и настроено ✓»
 *    + «VPN готов к работе» + кнопка «Перейти в VPN» (ведёт на главный экран)
 *
 * Идентичность состояния определяется наличием [AppUiState.subscription].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    onBack: () -> Unit,
    onNavigatePlans: () -> Unit,
    onNavigateVpn: () -> Unit,
    model: VpnViewModel = hiltViewModel(),
) {
    // collectAsState keeps collecting while this composable stays in composition, and the by
    // delegate returns the latest value on each read. A subscription arriving while the user is
    // here therefore swaps the layout in place.
    val state by model.appState.collectAsState()
    // Only null versus non-null is checked. Any subscription object counts as subscribed, whatever
    // its fields hold.
    val isSubscribed = state.subscription != null

    // Bar and body share appBackground so they read as one surface. The empty title leaves the bar
    // showing only the back arrow.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { androidx.compose.material3.Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The tint repeats navigationIconContentColor from the bar colours below,
                        // so changing only one of the two leaves the arrow textPrimary.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            tint = textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = appBackground,
                    navigationIconContentColor = textPrimary,
                    titleContentColor = textPrimary,
                ),
            )
        },
        containerColor = appBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Both branches follow the same vertical rhythm: a 96 dp icon, a 24 dp gap, a 20 sp
            // bold heading, and a 52 dp full-width button. Here the heading is followed by an 8 dp
            // gap, the secondary line and 32 dp more, while the other branch goes straight to a 32
            // dp gap. The Column centres whatever height results inside the scaffold padding plus
            // 32 dp on each side.
            if (isSubscribed) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                    tint = successGreen,
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "Приложение установлено и настроено ✓",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // Uses textSecondary and has no weight, so it reads as subordinate to the heading
                // above.
                Text(
                    text = "VPN готов к работе",
                    color = textSecondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(32.dp))
                // The callback is passed as-is. A tap navigates without checking the subscription
                // again, relying on the state read at the last recomposition.
                Button(
                    onClick = onNavigateVpn,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
                ) {
                    Text("Перейти в VPN", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // The warning branch has no secondary line. Its heading and button are the only
                // text.
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                    tint = warningAmber,
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "Для начала работы оформите подписку",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(32.dp))
                // Shape, height and colour copy the subscribed button exactly, so the two states
                // differ only in icon, text and callback. Changes to the button style must be made
                // in both places.
                Button(
                    onClick = onNavigatePlans,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
                ) {
                    Text("Оформить подписку", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
