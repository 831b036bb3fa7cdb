/*
 * Draws the bottom navigation bar and reports its measured height to the caller. It also holds the
 * tab-ripple state, which the bar changes through its origin callback. The state is remembered
 * before the visibility check, so it survives while the bar is hidden.
 */
package ru.valvotra.vpn.ui.compose.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import ru.valvotra.vpn.ui.compose.components.ValvotraBottomNavBar

// Нижнее меню: скрыто, если showBottomNav = false или открыт любой оверлей.
@Composable
fun MainBottomNav(
    showBottomNav: Boolean,
    overlays: Overlays,
    selected: BottomNavItem,
    newsUnreadCount: Int,
    supportUnreadCount: Int,
    onNavigate: (BottomNavItem) -> Unit,
    onHeightMeasured: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Волна от нажатого таба: номер волны и индекс таба, откуда она идёт.
    var navRippleTick by remember { mutableIntStateOf(0) }
    var navRippleOrigin by remember { mutableIntStateOf(0) }
    // When hidden, nothing is composed, so no height is reported and no ripple fires.
    if (!showBottomNav || overlays.any) return
    ValvotraBottomNavBar(
        selected,
        onNavigate,
        modifier.onSizeChanged { onHeightMeasured(it.height) },
        navRippleTick,
        navRippleOrigin,
        { origin ->
            navRippleOrigin = origin
            // The origin is set before the tick changes, so every new tick comes with its origin;
            // tapping the same tab twice still replays the wave.
            navRippleTick++
        },
        newsUnreadCount,
        supportUnreadCount,
    )
}
