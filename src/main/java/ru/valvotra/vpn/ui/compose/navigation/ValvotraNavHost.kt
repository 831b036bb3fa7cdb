/*
 * Builds the app's single navigation graph, mapping each route to its screen and passing along the
 * view models and callbacks the caller supplies. Every callback defaults to a no-op and the two
 * view models may be null. A null view model makes the matching screen be called without that
 * argument, so it relies on the screen's own default. Only the Setup destination drives navigation
 * itself through the controller. Every other route reports user intent upward through the
 * callbacks.
 */
package ru.valvotra.vpn.ui.compose.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.screens.NewsScreen
import ru.valvotra.vpn.ui.compose.screens.ProfileScreen
import ru.valvotra.vpn.ui.compose.screens.SettingsScreen
import ru.valvotra.vpn.ui.compose.screens.SetupScreen
import ru.valvotra.vpn.ui.compose.screens.VpnScreen
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Top-level [NavHost]. Wraps [NavRoute.Vpn], [NavRoute.News],
 * [NavRoute.Profile], [NavRoute.Settings], and [NavRoute.Setup]
 * in a single nav graph.
 *
 *  - Tab transitions: `fadeIn() / fadeOut()` (default [NavHost] transitions)
 *  - Setup: `slideInHorizontally + fadeIn` for enter,
 *    `slideOutHorizontally + fadeOut` for exit
 *
 * The start destination is [NavRoute.Vpn].
 */
@Composable
fun ValvotraNavHost(
    navController: NavHostController,
    subscriptionControlViewModel: SubscriptionControlViewModel,
    modifier: Modifier = Modifier,
    vpnViewModel: VpnViewModel? = null,
    newsViewModel: NewsViewModel? = null,
    onShowPlans: () -> Unit = {},
    onShowAgreement: () -> Unit = {},
    onShowLicense: () -> Unit = {},
    onShowPayments: () -> Unit = {},
    onAddSeat: (SeatsView) -> Unit = {},
    onPromoSuccess: (SuccessModalData.PromoCode) -> Unit = {},
    onShowSupport: () -> Unit = {},
    onRaffleClick: () -> Unit = {},
    onShowPerAppRouting: () -> Unit = {},
    onOpenServerPicker: () -> Unit = {},
    unreadSupport: Int = 0,
) {
    // These graph-level transitions apply to every destination that does not declare its own. When
    // no pop transitions are given, back navigation reuses the same fade.
    NavHost(
        navController = navController,
        startDestination = NavRoute.Vpn,
        modifier = modifier,
        enterTransition = { fadeIn() },
        exitTransition = { fadeOut() },
    ) {
        composable<NavRoute.Vpn> {
            // The elvis branch runs only when vpnViewModel is null. VpnScreen returns Unit, which
            // is never null, so a non-null model never falls through to the second call.
            vpnViewModel
                ?.let {
                    VpnScreen(
                        model = it,
                        onNavigatePlans = onShowPlans,
                        onNavigateAccount = onShowPayments,
                        onServerCardClick = onOpenServerPicker,
                    )
                } ?: VpnScreen(
                onNavigatePlans = onShowPlans,
                onNavigateAccount = onShowPayments,
                onServerCardClick = onOpenServerPicker,
            )
        }
        composable<NavRoute.Profile> {
            // Both branches pass the same subscription controller and callbacks; they differ only
            // in whether vpnViewModel is supplied. Any new ProfileScreen argument must be added to
            // both calls, or the null case will silently lose it.
            vpnViewModel
                ?.let {
                    ProfileScreen(
                        vpnViewModel = it,
                        controlViewModel = subscriptionControlViewModel,
                        onNavigatePlans = onShowPlans,
                        onShowPayments = onShowPayments,
                        onAddSeat = onAddSeat,
                        onNavigateAgreement = onShowAgreement,
                        onShowLicense = onShowLicense,
                        onPromoSuccess = onPromoSuccess,
                        unreadSupport = unreadSupport,
                        onShowSupport = onShowSupport,
                        onRaffleClick = onRaffleClick,
                    )
                } ?: ProfileScreen(
                controlViewModel = subscriptionControlViewModel,
                onNavigatePlans = onShowPlans,
                onShowPayments = onShowPayments,
                onAddSeat = onAddSeat,
                onNavigateAgreement = onShowAgreement,
                onShowLicense = onShowLicense,
                onPromoSuccess = onPromoSuccess,
                unreadSupport = unreadSupport,
                onShowSupport = onShowSupport,
                onRaffleClick = onRaffleClick,
            )
        }
        // The same null-or-present split as above, applied to the news view model.
        composable<NavRoute.News> {
            newsViewModel
                ?.let { NewsScreen(viewModel = it) }
                ?: NewsScreen()
        }
        // Unlike the other tabs, SettingsScreen takes the possibly null vpnViewModel directly, so
        // no branch is needed here.
        composable<NavRoute.Settings> {
            SettingsScreen(
                vpnViewModel = vpnViewModel,
                onShowPerAppRouting = onShowPerAppRouting,
            )
        }
        // The offset lambdas return the full width, so the screen enters from and leaves toward
        // the right edge. On a 1080-pixel-wide screen, entry starts at x = 1080 and ends at 0.
        // Forward and back navigation use the same slide.
        composable<NavRoute.Setup>(
            enterTransition = {
                slideInHorizontally(initialOffsetX = { it }) + fadeIn()
            },
            exitTransition = {
                slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            },
            popEnterTransition = {
                slideInHorizontally(initialOffsetX = { it }) + fadeIn()
            },
            popExitTransition = {
                slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            },
        ) {
            // Setup is the only destination that navigates through navController itself rather
            // than through a caller callback.
            SetupScreen(
                onBack = { navController.popBackStack() },
                onNavigatePlans = onShowPlans,
                onNavigateVpn = {
                    navController.navigate(NavRoute.Vpn) {
                        // With inclusive set, the existing Vpn entry and everything above it,
                        // including Setup, are removed before the new Vpn entry is pushed. The
                        // stack therefore holds one Vpn entry, and Back from it does not return to
                        // Setup.
                        popUpTo(NavRoute.Vpn) { inclusive = true }
                    }
                },
            )
        }
    }
}
