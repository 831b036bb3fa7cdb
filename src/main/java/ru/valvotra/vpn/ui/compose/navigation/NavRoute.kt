/*
 * Five serializable route objects; Setup is the only one with no bottom menu item.
 */
package ru.valvotra.vpn.ui.compose.navigation

import kotlinx.serialization.Serializable

// Маршруты экранов приложения.
sealed interface NavRoute {
    @Serializable data object Vpn : NavRoute
    @Serializable data object Profile : NavRoute
    @Serializable data object News : NavRoute
    @Serializable data object Settings : NavRoute
    @Serializable data object Setup : NavRoute
}
