/*
 * Switches the bottom tab to the profile when a positive tick count arrives, then navigates to
 * that route.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem
import ru.valvotra.vpn.ui.compose.navigation.NavRoute

/**
 * Когда счётчик [openProfileTick] увеличен, переключает таб на «Профиль» и переходит
 * к нему, сохраняя состояние корня `Vpn`.
 */
internal fun navigateToProfileOnTick(
    navController: NavHostController,
    openProfileTick: MutableIntState,
    selectedTab: MutableState<BottomNavItem>,
) {
    // Checking the current tab means a repeated call with the same tick does not navigate again. A
    // tick of zero or less does nothing.
    if (openProfileTick.intValue > 0 && selectedTab.value != BottomNavItem.PROFILE) {
        selectedTab.value = BottomNavItem.PROFILE
        // Popping to Vpn with saveState and restoreState keeps each tab's back stack.
        // launchSingleTop avoids stacking a second profile entry.
        navController.navigate(BottomNavItem.PROFILE.route) {
            popUpTo(NavRoute.Vpn) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}
