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
    state: VpnState,
    modifier: Modifier = Modifier,
    powerOn: Boolean = false,
    transitioning: Boolean = false,
    trafficState: TrafficState = TrafficState.OK,
    enabled: Boolean = false,
    onClick: () -> Unit,
) {
    // LocalConfiguration is re-read on recomposition, so the size follows screen width. Example:
    // 360 dp gives 243; 240 gives 162, raised to 180; 600 gives 405, capped at 330.
    val diameter = powerButtonSizeDp(LocalConfiguration.current.screenWidthDp)
    val face = powerFaceOf(state, powerOn, transitioning, trafficState)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The computed face reaches the drawn button only through ringLit.
        VpnPowerButtonTry1(
            lit = ringLit(state, face),
            onClick = onClick,
            diameterDp = diameter,
            enabled = enabled,
        )
    }
}

/**
 * Размер кнопки питания: 67.5 % ширины экрана, но в пределах 180–330 dp.
 */
fun powerButtonSizeDp(screenWidthDp: Int): Int =
    minOf(screenWidthDp * 0.675f, 330f).toInt().coerceIn(180, 330)
