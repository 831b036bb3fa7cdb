/*
 * Builds the main screen's root: a full-size box in the app background that publishes the
 * bottom-bar height, start effects and Eimi link as composition locals, then hands all screen
 * state to ComposeMainActivityContent and renders it. The caller builds a MainScaffoldContent from
 * its view models, callbacks and mutable flags, then calls it with the scaffold's inner padding.
 * Beyond that, the class only remembers a nav-bar pixel height per composition. That height is
 * passed down as a mutable state, and reading it here makes the local follow any later write to
 * it.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState
import ru.valvotra.vpn.ui.compose.components.LocalStartEffects
import ru.valvotra.vpn.ui.compose.components.rememberStartEffects
import ru.valvotra.vpn.ui.compose.eimi.EimiLink
import ru.valvotra.vpn.ui.compose.eimi.LocalEimiLink
import ru.valvotra.vpn.ui.compose.navigation.BottomNavItem
import ru.valvotra.vpn.ui.compose.navigation.Overlays
import ru.valvotra.vpn.ui.compose.subscription.PurchaseStep
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.LocalNavBarHeight
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Each constructor value goes unchanged, in a fixed positional order, to
 * ComposeMainActivityContent. The MutableState flags are the caller's own objects, so writes made
 * below are seen by whoever created them.
 */
class MainScaffoldContent(private val eimiLink: EimiLink, private val plansViewModel: PlansViewModel, private val successWindow: SuccessWindowState, private val snackbarHostState: SnackbarHostState, private val openSuccess: (SuccessModalData) -> Unit, private val activity: ComposeMainActivity, private val vpnViewModel: VpnViewModel, private val slotTopUpViewModel: SlotTopUpViewModel, private val navController: NavHostController, private val subscriptionControlViewModel: SubscriptionControlViewModel, private val newsViewModel: NewsViewModel, private val openRenew: () -> Unit, private val scope: CoroutineScope, private val purchase: PurchaseStep?, private val purchaseGoBack: (PurchaseStep) -> Unit, private val unpromptedAllowed: Boolean, private val newsState: State<NewsViewModel.NewsUiState>, private val isMainTab: Boolean, private val overlays: Overlays, private val selectedTab: MutableState<BottomNavItem>, private val closePurchase: () -> Unit, private val showConfirmSheet: MutableState<Boolean>, private val showRenewSheet: MutableState<Boolean>, private val showSplash: MutableState<Boolean>, private val showAgreement: MutableState<Boolean>, private val showLicenseAgreement: MutableState<Boolean>, private val showPayments: MutableState<Boolean>, private val topUpSeats: MutableState<SeatsView?>, private val topUpShown: MutableState<SeatsView?>, private val topUpConfirm: MutableState<Boolean>, private val showSupportChat: MutableState<Boolean>, private val showPerAppRouting: MutableState<Boolean>, private val showServerPicker: MutableState<Boolean>, private val showTrialExpired: MutableState<Boolean>, private val trialExpiredShown: MutableState<Boolean>, private val showImportantNews: MutableState<NewsItem?>) {
  @Composable
  operator fun invoke(innerPadding: PaddingValues) {
    // Starts at 220 px before any other value is written. remember keeps one state object across
    // recompositions, so the same instance is passed down each time.
    val navBarHeightPx = remember {
          mutableIntStateOf(220)
        }
    // Converted with the current density: for example, 220 px at density 2.0 gives 110 dp.
    val navBarHeight = with(LocalDensity.current) {
      navBarHeightPx.readHeight().toDp()
    }
    // Bottom inset of the system navigation bar, converted to dp; zero when the window reports no
    // such inset.
    val navBarBottomInset = LocalDensity.current.run {
          WindowInsets.navigationBars.getBottom(this).toDp()
        }
    val startEffects = rememberStartEffects()
    // The provided height is the bar height plus the system inset plus 16 dp of spacing, so 110 dp
    // with a 24 dp inset gives content 150 dp. ComposeMainActivityContent is constructed with this
    // BoxScope and invoked at once, so each recomposition of the lambda builds a new instance.
    Box(modifier = Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.TopStart, content = {
          // Высота навбара, стартовые эффекты и связь с Eimi доступны всему содержимому экрана.
          CompositionLocalProvider(LocalNavBarHeight provides navBarHeight + navBarBottomInset + 16.dp, LocalStartEffects provides startEffects, LocalEimiLink provides eimiLink) { ComposeMainActivityContent(plansViewModel, successWindow, snackbarHostState, openSuccess, activity, vpnViewModel, slotTopUpViewModel, this, innerPadding, navController, subscriptionControlViewModel, newsViewModel, openRenew, scope, purchase, purchaseGoBack, unpromptedAllowed, newsState, isMainTab, overlays, selectedTab, closePurchase, showConfirmSheet, showRenewSheet, showSplash, showAgreement, showLicenseAgreement, showPayments, topUpSeats, topUpShown, topUpConfirm, showSupportChat, showPerAppRouting, showServerPicker, showTrialExpired, trialExpiredShown, showImportantNews, navBarHeightPx)() }
        })
  }

  // Reading intValue during composition subscribes invoke to the state, so a newly written pixel
  // height triggers recomposition and a new LocalNavBarHeight.
  private fun MutableIntState.readHeight(): Int = this.intValue
}
