package ru.valvotra.vpn.ui.compose.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.valvotra.vpn.ui.compose.components.ValvotraBottomNavBar

// Нижнее меню: скрыто, если showBottomNav = false или открыт любой оверлей.
@Composable
fun MainBottomNav(
    showBottomNav: Boolean,
    overlays: Overlays,
    selectedItem: BottomNavItem,
    navRippleTick: Int,
    navRippleOrigin: Int,
    onItemSelected: (BottomNavItem) -> Unit,
    onNavRipple: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here emits nothing, so the bar takes no space and gets no taps while any overlay
    // is shown.
    if (!showBottomNav || overlays.any) return
    ValvotraBottomNavBar(
        selectedItem,
        onItemSelected,
        modifier,
        navRippleTick,
        navRippleOrigin,
        onNavRipple,
    )
}
