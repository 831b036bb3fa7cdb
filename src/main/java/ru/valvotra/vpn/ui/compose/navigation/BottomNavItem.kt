package ru.valvotra.vpn.ui.compose.navigation

// Пункты нижнего меню основных экранов (Setup среди них нет).
enum class BottomNavItem(val route: NavRoute, val label: String, val iconName: String) {
    /**
     * Entries and ordinals follow this declaration order; reordering changes both.
     */
    VPN(NavRoute.Vpn, "VPN", "shield"),
    PROFILE(NavRoute.Profile, "Профиль", "person"),
    NEWS(NavRoute.News, "Новости", "explore"),
    SETTINGS(NavRoute.Settings, "Настройки", "tune"),
}
