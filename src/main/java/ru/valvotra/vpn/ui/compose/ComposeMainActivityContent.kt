/*
 * Draws the main screen above the activity's scaffold box: the navigation host, the bottom bar,
 * and the modals and sheets layered over them. The class receives view models, callbacks and many
 * MutableState flags from its caller and holds nothing of its own, so every show/hide decision
 * reads or writes those shared flags. Composition order matters: the navigation host comes first,
 * then back handlers, then modals, the bottom bar and the sheets. Later children draw on top, and
 * the back handler composed last gets the press. View-model flows are collected with
 * collectAsState, and LaunchedEffect blocks react to payment results, news and subscription
 * changes.
 */
package ru.valvotra.vpn.ui.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.components.ValvotraTrialExpiredModal
import ru.valvotra.vpn.ui.compose.components.ImportantNewsModal
import ru.valvotra.vpn.ui.compose.components.LicenseAgreementModal
import ru.valvotra.vpn.ui.compose.components.PrivacyPolicyModal
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState
import ru.valvotra.vpn.ui.compose.subscription.seatsAddedSuccess
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import ru.valvotra.vpn.ui.compose.components.support.SupportChatModal
import ru.valvotra.vpn.ui.compose.navigation.ValvotraNavHost
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem
import ru.valvotra.vpn.ui.compose.navigation.MainBottomNav
import ru.valvotra.vpn.ui.compose.navigation.NavRoute
import ru.valvotra.vpn.ui.compose.navigation.Overlays
import ru.valvotra.vpn.ui.compose.subscription.PaymentsData
import ru.valvotra.vpn.ui.compose.subscription.PaymentsSheet
import ru.valvotra.vpn.ui.compose.subscription.PurchaseStep
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.SubscriptionSheetShell
import ru.valvotra.vpn.ui.compose.subscription.rememberPaymentSuccessHost
import ru.valvotra.vpn.ui.compose.subscription.trialExpiredVisible
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel
import ru.valvotra.vpn.util.Utils

/**
 * Main screen content of [ComposeMainActivity]: the navigation host, the bottom bar and every
 * overlay, modal and purchase/payment sheet drawn above them.
 */
internal class ComposeMainActivityContent(
    private val plansViewModel: PlansViewModel,
    private val successWindow: SuccessWindowState,
    private val snackbarHostState: SnackbarHostState,
    private val openSuccess: (SuccessModalData) -> Unit,
    private val activity: ComposeMainActivity,
    private val vpnViewModel: VpnViewModel,
    private val slotTopUpViewModel: SlotTopUpViewModel,
    private val thisBox: BoxScope,
    private val innerPadding: PaddingValues,
    private val navController: NavHostController,
    private val subscriptionControlViewModel: SubscriptionControlViewModel,
    private val newsViewModel: NewsViewModel,
    private val openRenew: () -> Unit,
    private val scope: CoroutineScope,
    private val purchase: PurchaseStep?,
    private val purchaseGoBack: (PurchaseStep) -> Unit,
    private val unpromptedAllowed: Boolean,
    private val newsState: State<NewsViewModel.NewsUiState>,
    private val isMainTab: Boolean,
    private val overlays: Overlays,
    private val selectedTab: MutableState<BottomNavItem>,
    private val closePurchase: () -> Unit,
    private val showConfirmSheet: MutableState<Boolean>,
    private val showRenewSheet: MutableState<Boolean>,
    private val showSplash: MutableState<Boolean>,
    private val showAgreement: MutableState<Boolean>,
    private val showLicenseAgreement: MutableState<Boolean>,
    private val showPayments: MutableState<Boolean>,
    private val topUpSeats: MutableState<SeatsView?>,
    private val topUpShown: MutableState<SeatsView?>,
    private val topUpConfirm: MutableState<Boolean>,
    private val showSupportChat: MutableState<Boolean>,
    private val showPerAppRouting: MutableState<Boolean>,
    private val showServerPicker: MutableState<Boolean>,
    private val showTrialExpired: MutableState<Boolean>,
    private val trialExpiredShown: MutableState<Boolean>,
    private val showImportantNews: MutableState<NewsItem?>,
    private val navBarHeight: MutableIntState,
) {

    // Called as content() from a composable scope. All state it reads comes from constructor
    // properties, so recomposition follows whatever those State objects and view-model flows emit.
    @Composable
    operator fun invoke() {
        // Each property is shadowed by a local val of the same name so the body reads plain
        // locals. These are the same references, so writes to the MutableState locals still reach
        // the caller's shared state.
        val plansViewModel = plansViewModel
        val successWindow = successWindow
        val snackbarHostState = snackbarHostState
        val openSuccess = openSuccess
        val activity = activity
        val vpnViewModel = vpnViewModel
        val slotTopUpViewModel = slotTopUpViewModel
        val thisBox = thisBox
        val innerPadding = innerPadding
        val navController = navController
        val subscriptionControlViewModel = subscriptionControlViewModel
        val newsViewModel = newsViewModel
        val openRenew = openRenew
        val scope = scope
        val purchase = purchase
        val purchaseGoBack = purchaseGoBack
        val unpromptedAllowed = unpromptedAllowed
        val newsState = newsState
        val isMainTab = isMainTab
        val overlays = overlays
        val selectedTab = selectedTab
        val closePurchase = closePurchase
        val showConfirmSheet = showConfirmSheet
        val showRenewSheet = showRenewSheet
        val showSplash = showSplash
        val showAgreement = showAgreement
        val showLicenseAgreement = showLicenseAgreement
        val showPayments = showPayments
        val topUpSeats = topUpSeats
        val topUpShown = topUpShown
        val topUpConfirm = topUpConfirm
        val showSupportChat = showSupportChat
        val showPerAppRouting = showPerAppRouting
        val showServerPicker = showServerPicker
        val showTrialExpired = showTrialExpired
        val trialExpiredShown = trialExpiredShown
        val showImportantNews = showImportantNews
        val navBarHeight = navBarHeight
        // Builds the payment-success host used by the purchase sheets. The lambdas reload the
        // subscription through the activity, close both the confirm and renew sheets, and resume
        // slot top-up polling. The last argument is true only once the splash is no longer shown.
        val payment = rememberPaymentSuccessHost(
            plansViewModel, successWindow, snackbarHostState, openSuccess,
            { activity.loadFreshSubscription(vpnViewModel) },
            {
                // Both flags are cleared together so no purchase sheet stays open behind the
                // success result.
                showConfirmSheet.value = false
                showRenewSheet.value = false
            },
            { slotTopUpViewModel.resumePollingIfNeeded() },
            !showSplash.value,
        )
        // moneyWord is a StateFlow (collectAsState has no initial value here).
        val moneyWord by slotTopUpViewModel.moneyWord.collectAsState()
        // The effect is keyed on the value, so it runs once per distinct non-null value and passes
        // it to payment.say. A null value or a repeat of an equal value triggers nothing.
        LaunchedEffect(moneyWord) { moneyWord?.let { payment.say(it) } }

        // Aligns the content to the top centre of the enclosing box and caps its width at 480dp,
        // so wide screens get a centred column. Only the scaffold's top inset is applied, with
        // zero bottom padding.
        val main = with(thisBox) { Modifier.align(Alignment.TopCenter) }
            .widthIn(max = 480.dp)
            .fillMaxSize()
            .padding(top = innerPadding.calculateTopPadding())
            .padding(bottom = 0.dp)
        // Read on each recomposition and passed to the navigation host. The bottom bar reads the
        // same field separately below.
        val unreadSupport = vpnViewModel.appState.collectAsState().value.unreadSupport

        // In onAddSeat, the top-up view model is opened and topUpSeats and topUpShown both get the
        // same seats while confirmation resets to false. Later steps clear topUpSeats
        // independently of topUpShown. The remember-wrapped lambdas keep one instance while their
        // key stays the same, so the host is not handed new callbacks on every recomposition.
        ValvotraNavHost(
            navController = navController,
            subscriptionControlViewModel = subscriptionControlViewModel,
            modifier = main,
            vpnViewModel = vpnViewModel,
            newsViewModel = newsViewModel,
            onShowPlans = openRenew,
            onShowAgreement = { showAgreement.value = true },
            onShowLicense = { showLicenseAgreement.value = true },
            onShowPayments = { showPayments.value = true },
            onAddSeat = { seats ->
                slotTopUpViewModel.open(seats)
                topUpSeats.value = seats; topUpShown.value = seats; topUpConfirm.value = false
            },
            onPromoSuccess = { data ->
                scope.launch { openSuccess(data) }
            },
            onShowSupport = remember(showSupportChat) { { showSupportChat.value = true } },
            onRaffleClick = remember(activity) {
                { Utils.openUri(activity, "https://t.me/example_channel"); Unit }
            },
            onShowPerAppRouting = remember(showPerAppRouting) {
                { showPerAppRouting.value = true }
            },
            onOpenServerPicker = remember(showServerPicker) {
                { showServerPicker.value = true }
            },
            unreadSupport = unreadSupport
        )

        // Android Back closes the open purchase step and overlays.
        BackHandler(enabled = purchase != null) { purchase?.let(purchaseGoBack) }
        // When several back handlers are enabled, the one composed last handles the press first.
        // So support chat, then the trial nudge, agreements, payments and the purchase step close
        // in reverse order.
        BackHandler(enabled = showPayments.value) { showPayments.value = false }
        BackHandler(enabled = showAgreement.value) { showAgreement.value = false }
        BackHandler(enabled = showLicenseAgreement.value) { showLicenseAgreement.value = false }
        val appStateForTrialNudge by vpnViewModel.appState.collectAsState()
        // Uses the same visibility predicate as the trial-expired modal below, so back is only
        // intercepted while that modal is actually drawn.
        BackHandler(enabled = trialExpiredVisible(showTrialExpired.value, unpromptedAllowed, appStateForTrialNudge.subscription)) { showTrialExpired.value = false }
        BackHandler(enabled = showSupportChat.value) { showSupportChat.value = false }

        // Non-null when a seat top-up payment has completed.
        val seatsPaidResult by slotTopUpViewModel.seatsPaid.collectAsState()

        // Keyed on the result, so each new non-null result runs this once.
        LaunchedEffect(seatsPaidResult) {
            // A null result means nothing is pending, so the effect exits.
            val paid = seatsPaidResult ?: return@LaunchedEffect
            // Clears the pending top-up and its confirmation, while topUpShown keeps the last
            // seats for display.
            topUpSeats.value = null
            topUpConfirm.value = false
            // Acknowledges the result to the view model before the follow-up work starts.
            slotTopUpViewModel.consumeSeatsPaid()
            vpnViewModel.refreshMe()
            // Launched in the outer scope, not the effect's, so the wait below keeps going even if
            // seatsPaidResult changes and this effect restarts.
            scope.launch {
                // snapshotFlow emits the current value first. If no success window is visible,
                // this continues immediately; otherwise it waits until the window closes.
                snapshotFlow { successWindow.visible }.first { !it }
                // Expiry of the user's own subscription only; a shared subscription yields null.
                val knownExpiry = vpnViewModel.appState.value.subscription?.takeUnless { it.isShared }?.expiresAt
                // Opens a seats-added modal right away, then hands the same data and known expiry
                // to awaitSeatsAdded for the rest of the flow.
                val shown = seatsAddedSuccess(paid, null, knownExpiry)
                openSuccess(shown)
                awaitSeatsAdded(paid, activity, vpnViewModel, successWindow, shown, knownExpiry, slotTopUpViewModel)
            }
        }

        // Expiry of the user's own subscription; a shared subscription has none here.
        val expiresAtFlow = remember {
            // Remembered without keys, so the mapped flow is built once per composition.
            // distinctUntilChanged means collectors see only real expiry changes.
            vpnViewModel.appState
                .map { state -> state.subscription?.takeUnless { it.isShared }?.expiresAt }
                .distinctUntilChanged()
        }
        // The initial value is read from the current app state, so the first frame already shows
        // the right expiry instead of null.
        val currentExpiresAt = expiresAtFlow.collectAsState(
            vpnViewModel.appState.value.subscription?.takeUnless { it.isShared }?.expiresAt
        )

        // Closing the support chat also clears the unread counter that feeds both the navigation
        // host and the bottom bar badge.
        SupportChatModal(
            showSupportChat.value,
            {
                // Hides the chat first, then clears the unread counter.
                showSupportChat.value = false
                vpnViewModel.clearUnreadSupport()
            },
            activity.imageLoader,
        )

        // Re-runs when the subscription or the user changes.
        val appState by vpnViewModel.appState.collectAsState()
        LaunchedEffect(appState.subscription, appState.user) {
            // Passes true as the "requested" argument to ask whether the nudge would be visible
            // right now. The trialExpiredShown latch ensures it auto-opens at most once, after
            // which only showTrialExpired controls it.
            if (!trialExpiredShown.value && trialExpiredVisible(true, unpromptedAllowed, appState.subscription)) {
                trialExpiredShown.value = true
                showTrialExpired.value = true
            }
        }
        // Shown only while requested, allowed and applicable to the current subscription. The back
        // handler above uses the same check.
        if (trialExpiredVisible(showTrialExpired.value, unpromptedAllowed, appState.subscription)) {
            // Prices come from the plan with id "month". For example, base 299 with discounted 199
            // gives "199 ₽" with "299 ₽" struck through. With no discount, the base price appears
            // alone and there is no strikethrough. With no such plan, the price is null and the
            // count is 0.
            val monthPlan = plansViewModel.plans.collectAsState().value.firstOrNull { it.id == "month" }
            ValvotraTrialExpiredModal(
                onCloseClick = { showTrialExpired.value = false },
                onUpgradeClick = {
                    showTrialExpired.value = false
                    openRenew()
                },
                proStatus = monthPlan?.let { "${it.discountedPrice ?: it.basePrice} ₽" },
                strikethroughText = if (monthPlan?.discountedPrice != null) "${monthPlan.basePrice} ₽" else null,
                count = monthPlan?.discountPercent ?: 0,
            )
        }

        // Important news are shown one at a time; dismissing marks the item as shown.
        val news = newsState.value.news
        // Runs whenever the news list changes and puts the first unshown important item into
        // showImportantNews. If there is none, the current value is left alone.
        LaunchedEffect(news) {
            newsViewModel.getUnshownImportantNews().firstOrNull()?.let { showImportantNews.value = it }
        }
        // Back does the same as the modal's dismiss: it marks the item shown and clears it, so the
        // next news change can surface the following item.
        BackHandler(enabled = showImportantNews.value != null && unpromptedAllowed) {
            showImportantNews.value?.let { newsViewModel.markImportantShown(it.id) }
            showImportantNews.value = null
        }
        // While unprompted modals are not allowed, the item stays pending in state and appears
        // once they are allowed.
        if (showImportantNews.value != null && unpromptedAllowed) {
            // Safe to force-unwrap here because the same value was just checked for null in the
            // condition above.
            val impNews = showImportantNews.value!!
            ImportantNewsModal(
                item = impNews,
                onDismiss = {
                    newsViewModel.markImportantShown(showImportantNews.value!!.id)
                    showImportantNews.value = null
                },
            )
        }

        // Placed at the bottom centre over the content. Its measured height is written into
        // navBarHeight for the caller's layout.
        MainBottomNav(
            isMainTab,
            overlays,
            selected = selectedTab.value,
            newsUnreadCount = newsState.value.unreadCount,
            supportUnreadCount = vpnViewModel.appState.collectAsState().value.unreadSupport,
            onNavigate = { item ->
                selectedTab.value = item
                navController.navigate(item.route) {
                    // Pops back to the Vpn route, saving the state of popped destinations, so
                    // switching tabs never stacks tab screens.
                    popUpTo(NavRoute.Vpn) { saveState = true }
                    // Avoids a duplicate destination when the selected tab is tapped again.
                    launchSingleTop = true
                    // Restores any state saved earlier for the target tab.
                    restoreState = true
                }
            },
            onHeightMeasured = { navBarHeight.intValue = it },
            modifier = with(thisBox) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth(),
        )

        // Subscription / renewal / top-up bottom sheets.
        val subState = vpnViewModel.appState.collectAsState()
        // These are passed on as State objects rather than values, so they are read inside
        // subscriptionSheetShellContent rather than here.
        val planOptions = plansViewModel.paymentMethods.collectAsState()
        val knownState = plansViewModel.paymentMethodsKnown.collectAsState()
        val topUpTarget = slotTopUpViewModel.target.collectAsState()
        val minTopUpTarget = slotTopUpViewModel.minTarget.collectAsState()
        val topUpQuoteState = slotTopUpViewModel.quote.collectAsState()
        val topUpPaying = slotTopUpViewModel.paying.collectAsState()
        val topUpPaymentOpened = slotTopUpViewModel.paymentOpened.collectAsState()
        val topUpPayError = slotTopUpViewModel.payError.collectAsState()
        val subscription = subState.value.subscription
        // The sheet follows the current purchase step; a null step means no purchase sheet. Only
        // the Confirm step gets the header built by PurchaseStepContent.
        SubscriptionSheetShell(
            current = purchase,
            onDismiss = closePurchase,
            header = PurchaseStepContent(plansViewModel, purchaseGoBack, currentExpiresAt, topUpShown, topUpTarget),
            hasHeader = { it is PurchaseStep.Confirm },
            content = subscriptionSheetShellContent(
                plansViewModel, purchaseGoBack, activity, payment, vpnViewModel, subscription,
                showRenewSheet, showConfirmSheet, topUpShown, slotTopUpViewModel, topUpTarget,
                minTopUpTarget, topUpQuoteState, topUpPaying, topUpPaymentOpened, topUpPayError,
                topUpConfirm, showLicenseAgreement, showAgreement, currentExpiresAt, subState,
                planOptions, knownState,
            ),
        )

        // Visibility is driven only by the shared flag, which both the close button and back
        // clear.
        PrivacyPolicyModal(
            visible = showAgreement.value,
            onClose = { showAgreement.value = false }
        )

        LicenseAgreementModal(
            visible = showLicenseAgreement.value,
            onClose = { showLicenseAgreement.value = false }
        )

        // These values feed PaymentsData below.
        val appUiForPayments by vpnViewModel.appState.collectAsState()
        val methodsState by subscriptionControlViewModel.methods.collectAsState()
        val historyState by subscriptionControlViewModel.history.collectAsState()
        val unlinkingId by subscriptionControlViewModel.unlinkingId.collectAsState()
        val unlinkError by subscriptionControlViewModel.unlinkError.collectAsState()
        val settingPrimaryId by subscriptionControlViewModel.settingPrimaryId.collectAsState()
        val optimisticPrimaryId by subscriptionControlViewModel.optimisticPrimaryId.collectAsState()
        val primaryError by subscriptionControlViewModel.primaryError.collectAsState()
        // Remembered once, so the auto-renew switch's pending-tap state survives recomposition.
        val arSwitch = remember { AutoRenewSwitch() }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Restarted if the lifecycle owner changes. Collection is tied to the started lifecycle
        // through collectAutoRenewWhileStarted.
        LaunchedEffect(lifecycleOwner, arSwitch) {
            collectAutoRenewWhileStarted(lifecycleOwner, arSwitch)
        }
        // Reloads methods and history each time the sheet opens. Closing it reloads nothing.
        LaunchedEffect(showPayments.value) {
            if (showPayments.value) {
                subscriptionControlViewModel.loadMethods()
                subscriptionControlViewModel.loadHistory()
            }
        }
        // The auto-renew toggle is offered only when arSwitch.shown allows it and the subscription
        // is not shared; a null subscription counts as not shared. The expiry is passed only for
        // the user's own subscription. On a toggle, tap sets auto-renew through the activity and
        // refreshes the user, reporting success when refreshMe returns a non-null response.
        // Failures go to the snackbar.
        PaymentsSheet(
            visible = showPayments.value,
            data = PaymentsData(
                methodsState,
                historyState,
                appUiForPayments.paymentMethod,
                arSwitch.shown(appUiForPayments.autoRenew) && appUiForPayments.subscription?.isShared != true,
                appUiForPayments.renewalPrice,
                appUiForPayments.renewalPlan,
                (if (appUiForPayments.subscription?.isShared == true) null else appUiForPayments.subscription)?.expiresAt,
                optimisticPrimaryId,
                settingPrimaryId,
                primaryError,
                unlinkingId,
                unlinkError,
            ),
            onToggleAutoRenew = { v ->
                arSwitch.tap(
                    scope, v,
                    { enabled -> activity.setAutoRenew(enabled) },
                    { done -> vpnViewModel.refreshMe { response -> done(response != null) } },
                    { e -> showAutoRenewFailure(e, snackbarHostState) },
                )
            },
            onMakePrimary = { mid ->
                subscriptionControlViewModel.setPrimaryMethod(mid) { vpnViewModel.refreshMe() }
            },
            onUnlink = { mid ->
                subscriptionControlViewModel.unlink(mid) {
                    // After unlinking, the user is refreshed and purchase payment methods are
                    // reloaded, so the purchase sheets stop offering the removed method.
                    vpnViewModel.refreshMe()
                    plansViewModel.loadPaymentMethods()
                }
            },
            onRetryMethods = { subscriptionControlViewModel.loadMethods() },
            onRetryHistory = { subscriptionControlViewModel.loadHistory() },
            onRenew = {
                showPayments.value = false
                openRenew()
            },
            onDismissErrors = { subscriptionControlViewModel.dismissUnlinkError(); subscriptionControlViewModel.dismissPrimaryError() },
            onDismiss = {
                showPayments.value = false
                subscriptionControlViewModel.dismissUnlinkError()
                subscriptionControlViewModel.dismissPrimaryError()
            },
        )
    }
}
