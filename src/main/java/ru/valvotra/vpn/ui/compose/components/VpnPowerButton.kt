/*
 * Sizes the button from the current screen width and passes the VPN state, switching, stopping and
 * traffic values to powerFaceOf. It then centres a NeonPowerButton in a Box, handing it ringLit's
 * verdict on that state and face, the toggle callback and the diameter.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

/**
 * Кнопка питания VPN: размер зависит от ширины экрана, облик — от состояния
 * соединения и трафика.
 */
@Composable
fun VpnPowerButton(
    vpnState: VpnState,
    modifier: Modifier = Modifier,
    switching: Boolean = false,
    stopping: Boolean = false,
    trafficState: TrafficState = TrafficState.OK,
    showPulseRing: Boolean = false,
    onToggle: () -> Unit,
) {
    // For example, 360 dp gives 243, while 600 dp gives 405, which is capped to 330, and 240 dp
    // gives 162, which is raised to 180.
    val diameter = powerButtonSizeDp(LocalConfiguration.current.screenWidthDp)
    val face = powerFaceOf(vpnState, switching, stopping, trafficState)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Details are skipped unless showPulseRing is true.
        NeonPowerButton(
            isConnected = ringLit(vpnState, face),
            onToggle = onToggle,
            size = diameter,
            skipDetails = !showPulseRing,
        )
    }
}

/**
 * Размер кнопки питания: 67.5 % ширины экрана, но в пределах 180–330 dp.
 */
fun powerButtonSizeDp(screenWidthDp: Int): Int =
    minOf(screenWidthDp * 0.675f, 330f).toInt().coerceIn(180, 330)
