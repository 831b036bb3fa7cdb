/*
 * Keeps the bottom-bar selection in step with the current navigation destination.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem

fun selectTabForRoute(navBackStackEntry: State<NavBackStackEntry?>, selectedTab: MutableState<BottomNavItem>) {
  val route = navBackStackEntry.value?.destination?.route ?: return
  // Takes the first entry whose route class's qualified name appears in the route string; a null
  // name becomes an empty string, which matches any route.
  val tab = BottomNavItem.entries.firstOrNull {
    route.contains(it.route::class.qualifiedName ?: "")
  }
  if (tab != null && tab != selectedTab.value) {
    selectedTab.value = tab
  }
}
