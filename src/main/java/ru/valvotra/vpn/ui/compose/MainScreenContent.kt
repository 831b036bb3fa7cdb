/*
 * Builds the app's main screen and keeps its navigation, view-model data and every sheet, modal
 * and banner in step. It takes its view models from Hilt and starts keyed effects that re-run when
 * a profile, payment-method or update signal changes. Plain remembered flags record which sheet or
 * modal is open, and from them the code derives the purchase step and the `Overlays` set. These
 * same flag objects go to `MainScaffoldContent` and are captured by the callbacks here, so a
 * change made in either place reaches both. Inside one `Box`, the scaffold draws first, then the
 * sheets, toasts, banners, splash and support effect, each drawn over the ones before it.
 */
package ru.valvotra.vpn.ui.compose

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.components.ValvotraSplashOverlay
import ru.valvotra.vpn.ui.compose.components.AppBannerHost
import ru.valvotra.vpn.ui.compose.components.ConnectionStatusToast
import ru.valvotra.vpn.ui.compose.components.NetworkErrorSignal
import ru.valvotra.vpn.ui.compose.components.NetworkErrorToast
import ru.valvotra.vpn.ui.compose.components.SplashGate
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessPaymentModal
import ru.valvotra.vpn.ui.compose.components.rememberSuccessWindowState
import ru.valvotra.vpn.ui.compose.components.support.fx.SupportFx
import ru.valvotra.vpn.ui.compose.components.update.UpdateReadyBanner
import ru.valvotra.vpn.ui.compose.eimi.EimiLink
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem
import ru.valvotra.vpn.ui.compose.navigation.NavRoute
import ru.valvotra.vpn.ui.compose.navigation.Overlays
import ru.valvotra.vpn.ui.compose.sheets.PerAppRoutingSheet
import ru.valvotra.vpn.ui.compose.sheets.ServerPickerSheet
import ru.valvotra.vpn.ui.compose.subscription.ProfileDataEffects
import ru.valvotra.vpn.ui.compose.subscription.PurchaseStep
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.purchaseBack
import ru.valvotra.vpn.ui.compose.subscription.purchaseStepOf
import ru.valvotra.vpn.ui.compose.subscription.renewDefaultsOf
import ru.valvotra.vpn.ui.compose.subscription.trialExpiredVisible
import ru.valvotra.vpn.ui.compose.subscription.unpromptedModalsAllowed
import ru.valvotra.vpn.ui.compose.theme.preloadAppFonts
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel
import ru.valvotra.vpn.ui.compose.components.support.EffectFinishedCallback
import ru.valvotra.vpn.ui.compose.components.support.fx.SupportEffectOverlay
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel
import ru.valvotra.vpn.util.Utils

/**
 * An extension on the activity, so `this@MainScreenContent` is the activity itself: it serves as
 * the install-permission target, the context for opening URLs and the receiver of
 * `moveTaskToBack`. `isColdStart` is used only to decide the first splash.
 */
@Composable
internal fun ComposeMainActivity.MainScreenContent(
    isColdStart: Boolean,
) {
    val navController = rememberNavController()
    // The `State` object is kept as well as its delegated value, because `selectTabForRoute` takes
    // the `State` object while reads of `backStack` here trigger recomposition.
    val backStackState = navController.currentBackStackEntryAsState()
    val backStack by backStackState
    val coroutineScope = rememberCoroutineScope()

    val fontFamilyResolver = LocalFontFamilyResolver.current
    // Keyed on the resolver, so fonts are preloaded once per resolver instance, not on every
    // recomposition.
    LaunchedEffect(fontFamilyResolver) { preloadAppFonts(fontFamilyResolver) }

    // Tracks which bottom-nav tab is selected, surviving configuration changes.
    val selectedNavItem = rememberSaveable { mutableStateOf<BottomNavItem>(BottomNavItem.VPN) }

    // Keep the bottom-nav selection in sync with the back stack.
    LaunchedEffect(backStack) { selectTabForRoute(backStackState, selectedNavItem) }

    // Create ViewModels via Hilt
    val plansVM = hiltViewModel<PlansViewModel>()
    val vpnVM = hiltViewModel<VpnViewModel>()
    val subscriptionControlVM = hiltViewModel<SubscriptionControlViewModel>()
    val slotVM = hiltViewModel<SlotTopUpViewModel>()
    val newsVM = hiltViewModel<NewsViewModel>()
    // Passed on as a `State`, not a value, so the news is read where it is shown.
    val newsState = newsVM.state.collectAsState()

    // The `Unit` key runs this once, when the screen enters composition.
    LaunchedEffect(Unit) { authenticatedPlansPrefetch(vpnVM, plansVM) }

    val profileRevision = plansVM.profileRefresh.collectAsState()
    // The key is the revision value, so each new value from `profileRefresh` cancels and restarts
    // the check; an equal value emitted again does not.
    LaunchedEffect(profileRevision.value) { profileRefreshCheck(vpnVM, profileRevision) }

    ProfileDataEffects(
        subscriptionControlVM,
        plansVM.paymentMethods,
        plansVM.paymentMethodsKnown,
        remember(vpnVM) { { vpnVM.refreshMe() } },
    )

    val slotProfileRevision = slotVM.profileRefresh.collectAsState()
    // Same pattern as the plans revision, but driven by the slot top-up view model.
    LaunchedEffect(slotProfileRevision.value) { slotProfileRefreshCheck(vpnVM, slotProfileRevision) }

    val methodsRefreshSignal = slotVM.methodsRefresh.collectAsState()
    LaunchedEffect(methodsRefreshSignal.value) { slotMethodsRefreshCheck(plansVM, methodsRefreshSignal) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-keyed on the lifecycle owner, so the lifecycle observation starts again if the owner
    // changes.
    LaunchedEffect(lifecycleOwner) { slotTopUpLifecycle(lifecycleOwner, slotVM) }

    // Three independent one-shot effects, each started once when the screen is first composed.
    LaunchedEffect(Unit) { updateCheck(vpnVM) }
    LaunchedEffect(Unit) { restorePersistedReadyUpdate(vpnVM) }
    LaunchedEffect(Unit) { collectInstallPermissionRequests(vpnVM, this@MainScreenContent) }

    // A notification asked to open the profile screen.
    LaunchedEffect(openProfileFromNotification.intValue) {
        // Runs again on each change of the counter; two requests that leave it at the same value
        // count as one.
        navigateToProfileOnTick(navController, openProfileFromNotification, selectedNavItem)
    }

    // Computed once from an `appState` snapshot, with no key. Later changes to loading or
    // first-run never bring the splash back; only the completion callback below clears it.
    val showSplash = remember {
        val appState = vpnVM.appState.value
        mutableStateOf(SplashGate.showAtStart(isColdStart, SplashGate.ready(appState.isLoading, appState.firstRun)))
    }
    // Runs on every recomposition, not only when the flag changes.
    Log.d("DIAG_SPLASH", "showSplash = ${showSplash.value} (cold start $isColdStart)")

    // Purchase flow flags; the current step is derived from them.
    val showRenew = remember { mutableStateOf(false) }
    val showPaymentSheet = remember { mutableStateOf(false) }
    // A non-null value means the slot top-up step is open; `seatsSheet` is separate and takes no
    // part in the purchase step.
    val slotSeats = remember { mutableStateOf<SeatsView?>(null) }
    val showSlotPayment = remember { mutableStateOf(false) }
    val seatsSheet = remember { mutableStateOf<SeatsView?>(null) }

    // Keyed on the Boolean, so it runs when the top-up opens or closes, not when one non-null
    // seats view replaces another.
    LaunchedEffect(slotSeats.value != null) { surfaceTopUpOpen(slotVM, slotSeats) }

    val showAgreement = remember { mutableStateOf(false) }
    val showLicenseAgreement = remember { mutableStateOf(false) }
    val showPayments = remember { mutableStateOf(false) }
    val showTrialExpiredModal = remember { mutableStateOf(false) }
    val showOfferSheet = remember { mutableStateOf(false) }
    val showSupportChat = remember { mutableStateOf(false) }
    val showPerAppRouting = remember { mutableStateOf(false) }
    val showServerPicker = remember { mutableStateOf(false) }

    val successWindow = rememberSuccessWindowState()

    val shownNews = remember { mutableStateOf<NewsItem?>(null) }

    // Recomputed on every recomposition from the four purchase flags; a non-null `slotSeats`
    // counts as the slot step.
    val step = purchaseStepOf(
        showRenew.value,
        showPaymentSheet.value,
        slotSeats.value != null,
        showSlotPayment.value,
    )
    // Unprompted modals wait while a purchase step, the payments sheet or the success window is on
    // screen.
    val unpromptedAllowed = unpromptedModalsAllowed(step, showPayments.value, successWindow.visible)

    // Without `distinctUntilChanged`, every `appState` emission would recompose readers of
    // `subscription`; with it, only an actual change of subscription does.
    val subscriptionFlow = remember {
        vpnVM.appState.map { it.subscription }.distinctUntilChanged()
    }
    val subscription by subscriptionFlow.collectAsState(initial = vpnVM.appState.value.subscription)

    // `trialExpiredVisible` receives the raw flag together with `unpromptedAllowed` and the
    // subscription, so the flag can be true while the trial-expired modal is still kept off
    // screen.
    val overlays = Overlays(
        trialExpiredVisible(showTrialExpiredModal.value, unpromptedAllowed, subscription),
        showRenew.value,
        showPaymentSheet.value,
        slotSeats.value != null,
        showAgreement.value,
        showLicenseAgreement.value,
        showPayments.value,
        successWindow.visible,
        showSupportChat.value,
        showPerAppRouting.value,
        showServerPicker.value,
    )

    // Closes every purchase step; a slot payment that was opened refreshes the profile.
    val cancelPurchase: () -> Unit = remember(plansVM, slotVM, vpnVM) {
        {
            // The checks must run before the flags are reset below; afterwards they would read
            // false or null and skip `cancelPayment` and `refreshMe`.
            if (showPaymentSheet.value) {
                plansVM.cancelPayment()
            }
            // The profile is refreshed only if a slot payment was actually opened; closing the
            // seat picker before paying does not trigger a refresh.
            if (slotSeats.value != null && slotVM.paymentOpened.value) {
                vpnVM.refreshMe()
            }
            showRenew.value = false
            showPaymentSheet.value = false
            slotSeats.value = null
            showSlotPayment.value = false
        }
    }

    val onRenew: () -> Unit = remember(vpnVM, plansVM) {
        {
            // Reads the subscription when the callback is invoked, not when it was remembered, so
            // renew defaults always use the latest state.
            val current = vpnVM.appState.value.subscription
            // Defaults are prepared before the renew step is shown, so it never opens without
            // them.
            plansVM.prepareRenew(renewDefaultsOf(current, isSubscriptionEffectivelyActive(current)))
            showRenew.value = true
        }
    }

    val onCelebrate: (SuccessModalData) -> Unit = remember(successWindow) {
        { shown ->
            showAgreement.value = false
            // Both agreement flags are closed before the success window opens, so neither stays
            // open underneath it.
            showLicenseAgreement.value = false
            successWindow.celebrate(shown)
        }
    }

    val onSuccessDismiss: () -> Unit = remember(successWindow, selectedNavItem, navController) {
        {
            successWindow.dismiss()
            selectedNavItem.value = BottomNavItem.VPN
            // Popping up to and including the VPN route, then pushing VPN again, leaves a single
            // fresh VPN entry. For example, a stack of VPN then Profile becomes just VPN. No tab
            // state is saved or restored here, unlike on the back path.
            navController.navigate(BottomNavItem.VPN.route) {
                popUpTo(NavRoute.Vpn) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    val onPurchaseBack: (PurchaseStep) -> Unit = remember(plansVM, cancelPurchase) {
        { current ->
            when (purchaseBack(current)) {
                // `purchaseBack` returns the step to return to. From the payment sheet this is
                // Renew: the sheet closes, renew reopens and the pending payment is cancelled.
                PurchaseStep.Renew -> {
                    showPaymentSheet.value = false
                    showRenew.value = true
                    plansVM.cancelPayment()
                }
                // Only the payment part closes; `slotSeats` stays set, so the seat picker is shown
                // again.
                PurchaseStep.Slot -> showSlotPayment.value = false
                else -> cancelPurchase()
            }
        }
    }

    // Back: pop the stack, then return to the VPN tab, then send the task to background.
    BackHandler(enabled = !overlays.any) {
        // Turned off while `overlays.any` is true, so back presses are not handled here while any
        // overlay is up.
        if (navController.previousBackStackEntry != null) {
            navController.popBackStack()
        } else if (selectedNavItem.value != BottomNavItem.VPN) {
            selectedNavItem.value = BottomNavItem.VPN
            navController.navigate(BottomNavItem.VPN.route) {
                // `saveState` and `restoreState` keep each tab's own stack, so the VPN tab comes
                // back as it was left.
                popUpTo(NavRoute.Vpn) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        } else {
            // Sends the whole task to the background instead of finishing the activity.
            moveTaskToBack(true)
        }
    }

    // True when no route is known yet or the current route belongs to a bottom-nav tab.
    val currentRoute = backStack?.destination?.route
    // Matching on a substring of the route class's qualified name lets a route string that carries
    // arguments still count as a tab.
    val isTopLevelRoute = currentRoute == null || BottomNavItem.entries.any { item ->
        currentRoute.contains(item.route::class.qualifiedName ?: "")
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // One link instance, shared by the scaffold content and the connection toast.
    val eimiLink = remember { EimiLink() }

    Box(modifier = Modifier.fillMaxSize()) {
        // `MainScaffoldContent(...)` returns a function, which is then called with the scaffold's
        // padding.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            MainScaffoldContent(
                eimiLink,
                plansVM,
                successWindow,
                snackbarHostState,
                onCelebrate,
                this@MainScreenContent,
                vpnVM,
                slotVM,
                navController,
                subscriptionControlVM,
                newsVM,
                onRenew,
                coroutineScope,
                step,
                onPurchaseBack,
                unpromptedAllowed,
                newsState,
                isTopLevelRoute,
                overlays,
                selectedNavItem,
                cancelPurchase,
                showPaymentSheet,
                showRenew,
                showSplash,
                showAgreement,
                showLicenseAgreement,
                showPayments,
                slotSeats,
                seatsSheet,
                showSlotPayment,
                showSupportChat,
                showPerAppRouting,
                showServerPicker,
                showTrialExpiredModal,
                showOfferSheet,
                shownNews,
            )(innerPadding)
        }

        val perAppApps by vpnVM.perAppApps.collectAsState()
        val perAppLoading by vpnVM.perAppLoading.collectAsState()
        val globalRouting by vpnVM.isGlobalRouting.collectAsState()
        PerAppRoutingSheet(
            showPerAppRouting.value,
            perAppApps,
            perAppLoading,
            globalRouting,
            remember(vpnVM) { { pkg: String, enabled: Boolean -> vpnVM.setAppRouting(pkg, enabled) } },
            remember(vpnVM) {
                {
                    // The sheet closes before the routing is applied and the VPN is restarted if
                    // it is running.
                    showPerAppRouting.value = false
                    vpnVM.applyPerAppAndRestartIfRunning()
                }
            },
        )

        val appState by vpnVM.appState.collectAsState()
        val favoriteServers by vpnVM.favoriteServers.collectAsState()
        val recentServers by vpnVM.recentServers.collectAsState()
        ServerPickerSheet(
            showServerPicker.value,
            appState.servers,
            appState.selectedServerCode,
            appState.serversFromOfflinePath,
            favoriteServers,
            recentServers,
            remember(vpnVM) { { code: String -> vpnVM.toggleFavoriteServer(code) } },
            remember(vpnVM) {
                { code: String? ->
                    showServerPicker.value = false
                    // The picker closes before the selection is applied; a null code is passed
                    // through unchanged.
                    vpnVM.applyServerSelection(code)
                }
            },
            remember { { showServerPicker.value = false } },
        )

        SuccessPaymentModal(successWindow, onSuccessDismiss)

        val networkErrorTrigger = vpnVM.networkErrorTrigger.collectAsState()
        val networkErrorRaised = NetworkErrorSignal.raised.collectAsState()
        // Value of the global signal when this screen was first composed.
        val initialNetworkErrorRaised = remember { NetworkErrorSignal.raised.value }
        val showNetworkError = remember { mutableStateOf(false) }
        // Re-runs whenever either the view model's trigger or the global signal changes.
        LaunchedEffect(networkErrorTrigger.value, networkErrorRaised.value) {
            showNetworkErrorWhenNeeded(initialNetworkErrorRaised, networkErrorTrigger, networkErrorRaised, showNetworkError)
        }

        val connectionToast by vpnVM.connectionToast.collectAsState()
        val toastServerCode = vpnVM.appState.collectAsState().value.selectedServerCode
        // While a support effect is active, the toast receives null and shows nothing.
        ConnectionStatusToast(
            if (SupportFx.active) null else connectionToast,
            Modifier.align(Alignment.TopCenter),
            toastServerCode,
            eimiLink,
        )

        val bannerConfigs by vpnVM.bannerConfigs.collectAsState()
        val promoBannerTrigger by vpnVM.promoBannerTrigger.collectAsState()
        val importantShownThisLaunch by vpnVM.importantShownThisLaunch.collectAsState()
        val readyUpdateBanner by vpnVM.readyUpdateBanner.collectAsState()
        // Banners stay hidden while anything else is on screen.
        val bannersBlocked = showNetworkError.value || overlays.any || showSplash.value || shownNews.value != null
        val onOpenUrl: (String) -> Unit = remember {
            { url -> Utils.openUri(this@MainScreenContent, url) }
        }
        // A pending update banner also blocks these banners, so the update banner takes priority
        // over them.
        AppBannerHost(
            bannerConfigs,
            promoBannerTrigger,
            importantShownThisLaunch,
            remember(vpnVM) { { vpnVM.markImportantShownThisLaunch() } },
            bannersBlocked || readyUpdateBanner != null,
            onOpenUrl,
        )

        UpdateReadyBanner(
            readyUpdateBanner ?: "",
            readyUpdateBanner != null && !bannersBlocked,
            remember(vpnVM) { { vpnVM.installUpdate() } },
            Modifier.align(Alignment.TopCenter),
        )

        NetworkErrorToast(showNetworkError.value, Modifier.align(Alignment.TopCenter))

        if (showSplash.value) {
            val splashAppState by vpnVM.appState.collectAsState()
            Log.d(
                "DIAG_SPLASH",
                "splash visible: isLoading=${splashAppState.isLoading}, isAuthenticated=${splashAppState.isAuthenticated}",
            )
            // Ready once loading has finished, or at once on a first run even while still loading.
            val splashReady = !splashAppState.isLoading || splashAppState.firstRun
            ValvotraSplashOverlay(
                splashReady,
                remember {
                    {
                        Log.d("DIAG_SPLASH", "onSplashComplete called!")
                        // This is the only place `showSplash` becomes false.
                        showSplash.value = false
                    }
                },
            )
        }

        // Support effects picked by the chat's poll play over the whole app, above every overlay.
        val supportVM = hiltViewModel<SupportViewModel>()
        val supportState by supportVM.state.collectAsState()
        // `remember(supportVM)` keeps one callback instance for each view model. Because this is
        // the Box's last child, it is drawn above every earlier one.
        SupportEffectOverlay(supportState.effect, remember(supportVM) { EffectFinishedCallback(supportVM) }, Modifier.fillMaxSize())
    }
}
