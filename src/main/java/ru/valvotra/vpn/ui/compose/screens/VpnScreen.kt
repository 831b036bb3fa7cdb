/*
 * Shows the main VPN screen: a large stage with the power button above a bottom column holding a
 * traffic line, an optional server card and a subscription card. Every piece of state is collected
 * from VpnViewModel as lifecycle-aware flows, and button taps and card clicks go back to the model
 * or to the navigation callbacks. The screen measures the window-space tops of the server card and
 * of the bottom column and passes them to EimiStage, so the stage can position itself against
 * whichever card is present. Server refreshes run on every resume and once more 10 seconds after
 * the loading placeholder appears.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.ui.compose.components.CarbonBackground
import ru.valvotra.vpn.ui.compose.components.VpnPowerButton
import ru.valvotra.vpn.ui.compose.components.shimmer
import ru.valvotra.vpn.ui.compose.eimi.EimiStage
import ru.valvotra.vpn.ui.compose.theme.LocalNavBarHeight
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Only onNavigatePlans has no default, so callers must supply it; the account and server-card
 * callbacks default to no-ops, and onNavigateAccount is not used anywhere in this body.
 */
@Composable
fun VpnScreen(
    model: VpnViewModel = hiltViewModel(),
    onNavigatePlans: () -> Unit,
    onNavigateAccount: () -> Unit = {},
    onServerCardClick: () -> Unit = {}
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and any new value recomposes the whole screen.
    val vpnState by model.vpnState.collectAsStateWithLifecycle()
    val appState by model.appState.collectAsStateWithLifecycle()
    val favoriteServers by model.favoriteServers.collectAsStateWithLifecycle()
    val switching by model.switching.collectAsStateWithLifecycle()
    val stopping by model.stopping.collectAsStateWithLifecycle()

    val trafficState by model.trafficState.collectAsStateWithLifecycle()
    val trafficLine by model.trafficLine.collectAsStateWithLifecycle()
    val connectionToast by model.connectionToast.collectAsStateWithLifecycle()

    // Refresh the server list every time the screen is resumed.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keying on lifecycleOwner restarts the effect only if the owner changes; repeatOnLifecycle
    // runs the block on each entry into RESUMED and cancels it when the lifecycle drops below that
    // state.
    androidx.compose.runtime.LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(
            androidx.lifecycle.Lifecycle.State.RESUMED
        ) {
            model.refreshServers()
        }
    }

    // Read on every recomposition, so the onToggle lambda below always sends the uuid from the
    // latest appState.
    val connectionUuid = appState.connectionUuid
    val context = androidx.compose.ui.platform.LocalContext.current

    // Window-space tops of the server card and of the bottom cards, measured at runtime for EimiStage
    var serverCardTop by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Float?>(null) }
    // Both tops start as null and are set in window pixels once their layouts are placed;
    // subscriptionCardTop is the fallback when no server card is on screen.
    var subscriptionCardTop by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Float?>(null) }

    // The bottom cards share the same horizontal padding and sit above the nav bar
    val serverCardModifier = Modifier.onGloballyPositioned { coords -> serverCardTop = coords.positionInWindow().y }
    // The background is applied before both paddings, so the app background also fills the padded
    // area and the nav-bar inset below the cards.
    val subscriptionCardModifier = Modifier
        .fillMaxWidth()
        .background(appBackground)
        .padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
        .padding(bottom = LocalNavBarHeight.current)
        .onGloballyPositioned { coords -> subscriptionCardTop = coords.positionInWindow().y }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground)
        ) {
            // ============ VPN STAGE (takes all free space) ============
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The carbon background is enabled only in the CONNECTED state; connecting,
                // disconnecting and every other VpnState show it disabled.
                CarbonBackground(enabled = vpnState == VpnState.CONNECTED)

                // serverCardTopPx uses the server card's top when it is known; if the server
                // section is hidden or has been disposed, it falls back to the top of the whole
                // bottom column.
                EimiStage(
                    state = vpnState,
                    traffic = trafficState,
                    stage = connectionToast,
                    server = appState.selectedServerCode,
                    modifier = Modifier.fillMaxSize(),
                    serverCardTopPx = serverCardTop ?: subscriptionCardTop,
                    allowSettle = androidx.compose.runtime.remember {
                        // remember without keys evaluates this once when the stage enters
                        // composition and keeps the result through later recompositions.
                        ru.valvotra.vpn.ui.compose.eimi.VpnUpAtStart.ours(context)
                    },
                    content = {
                        VpnPowerButton(
                            vpnState = vpnState,
                            modifier = Modifier.align(Alignment.Center),
                            switching = switching,
                            stopping = stopping,
                            trafficState = trafficState,
                            showPulseRing = true,
                            onToggle = {
                                model.toggleVpn(subscriptionUuid = connectionUuid, byButton = true)
                            }
                        )
                    }
                )
            }

            // ============ BOTTOM CARDS ============
            // The subscription card and the server card share this column and its padding.
            Column(
                modifier = subscriptionCardModifier,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Live traffic line; hidden when there is none.
                trafficLine?.let { line ->
                    Text(
                        text = line.text,
                        modifier = Modifier.fillMaxWidth(),
                        color = ru.valvotra.vpn.ui.compose.theme.zinc400,
                        fontSize = 13.sp,
                        fontFamily = ru.valvotra.vpn.ui.compose.theme.InterFont
                    )
                }
                // The server section appears only when the selector is enabled, and then only if
                // the subscription status is exactly "active" or the server list is non-empty; for
                // example, an expired subscription with zero servers shows no server slot at all.
                if (appState.serverSelectorEnabled) {
                    val hasActiveSubscription = appState.subscription?.status == "active"
                    val hasServers = appState.servers.isNotEmpty()

                    // When this block leaves composition, the DisposableEffect inside it clears
                    // serverCardTop, so EimiStage never keeps a stale position from a card that is
                    // gone.
                    if (hasActiveSubscription || hasServers) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Empty line above the server card.
                            Text(
                                text = "",
                                fontSize = 13.sp,
                                fontFamily = ru.valvotra.vpn.ui.compose.theme.InterFont
                            )

                            // Keyed on Unit, so it registers once per entry of this section;
                            // onDispose runs when the section is removed and sets serverCardTop to
                            // null.
                            androidx.compose.runtime.DisposableEffect(Unit) {
                                onDispose {
                                    serverCardTop = null
                                }
                            }

                            // The else branch runs only when the subscription is active but no
                            // servers have arrived yet, because the enclosing check requires one
                            // of the two.
                            if (hasServers) {
                                ru.valvotra.vpn.ui.compose.components.ServerSelectorCard(
                                    servers = appState.servers,
                                    selectedServerCode = appState.selectedServerCode,
                                    favorites = favoriteServers,
                                    mode = appState.serverMode,
                                    isReconnecting = appState.isReconnecting,
                                    onClick = onServerCardClick,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .then(serverCardModifier)
                                )
                            } else {
                                // Loading: shimmering placeholder in the server-card slot,
                                // with the surface and stroke of the real cards.
                                val cardShape = RoundedCornerShape(16.dp)
                                // The placeholder also carries serverCardModifier, so its top is
                                // measured and EimiStage can position itself against the slot
                                // before the real card replaces it.
                                androidx.compose.material3.Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(56.dp)
                                        .then(serverCardModifier)
                                        .shimmer(),
                                    shape = cardShape,
                                    colors = androidx.compose.material3.CardDefaults.cardColors(
                                        containerColor = ru.valvotra.vpn.ui.compose.theme.surfaceCard
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        1.dp,
                                        ru.valvotra.vpn.ui.compose.theme.brand.copy(alpha = 0.12f)
                                    )
                                ) { }

                                // Try once more if the server list still hasn't arrived after 10s.
                                androidx.compose.runtime.LaunchedEffect(Unit) {
                                    // The effect starts when the placeholder enters composition;
                                    // if servers arrive within 10 000 ms, the placeholder leaves
                                    // and the coroutine is cancelled before this refresh runs.
                                    kotlinx.coroutines.delay(10_000)
                                    model.refreshServers()
                                }
                            }
                        }
                    }
                }

                // Subscription card
                val subscription = appState.subscription
                // The decision about whether the subscription counts as active is made in
                // isSubscriptionEffectivelyActive, not from the status string used for the server
                // section.
                val isSubscriptionEffectivelyActive =
                    ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive(subscription)

                // Recomputed only when subscription changes; with a null subscription, the start,
                // end and plan are all passed as null.
                val progress = androidx.compose.runtime.remember(subscription) {
                    // Prefer startedAt, then startDate, then createdAt
                    val startedAt = subscription?.startedAt
                        ?: subscription?.startDate
                        ?: subscription?.createdAt

                    ru.valvotra.vpn.ui.compose.utils.calculateSubscriptionProgress(
                        startIso = startedAt,
                        endIso = subscription?.expiresAt,
                        plan = subscription?.plan
                    )
                }

                // Show the real card as soon as there is subscription data; without it,
                // show a spinner while loading or on the first run.
                if ((appState.isLoading || appState.firstRun) && subscription == null) {
                    // Loading spinner in the subscription-card slot.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0xFF0D120F)), // Solid background in the card's shape
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The spinner shows only while there is no subscription and the app is
                        // loading or on its first run; for example, isLoading true with cached
                        // subscription data already shows the real card.
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = ru.valvotra.vpn.ui.compose.theme.brand
                        )
                    }
                } else {
                    // Device counts fall back to 0 when there is no subscription, the avatar URL
                    // is null when there is no user and is otherwise seeded with the user id, and
                    // renew, subscribe and card clicks all lead to onNavigatePlans.
                    ru.valvotra.vpn.ui.compose.components.UnifiedPremiumCard(
                        active = isSubscriptionEffectivelyActive,
                        avatarUrl = appState.user?.let {
                            "https://api.dicebear.com/7.x/micah/png?seed=${it.id}&backgroundColor=transparent"
                        },
                        devicesCount = subscription?.devicesCount ?: 0,
                        devicesLimit = subscription?.devicesLimit ?: 0,
                        daysLeft = progress.daysRemaining,
                        startDate = progress.startDateLabel,
                        endDate = progress.endDateLabel,
                        totalDays = progress.totalDays,
                        progress = progress.progress,
                        isTrial = progress.isTrial,
                        showHours = progress.isFreezeMode,
                        hoursLeft = progress.hoursRemaining,
                        endInstantMs = progress.expiryMs,
                        onRenew = onNavigatePlans,
                        onSubscribe = onNavigatePlans,
                        compact = true,
                        onCardClick = onNavigatePlans
                    )
                }
            }
        }
    }
}
