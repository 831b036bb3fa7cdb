/*
 * Shows at most one banner at a time at the top of the enclosing box, and BannerPolicy chooses it
 * using state from a remembered MmkvBannerStateStore. One effect checks the APP_OPEN context
 * whenever the config list or the block flag changes. Another checks POST_CONNECT a fixed delay
 * after each positive trigger value. Both record the show and set activeBanner, which starts a
 * lifetime effect: make the banner visible, wait for a hide or a timeout, hide it, wait out the
 * exit time, then clear it. The tap, swipe and never-ask handlers only set bannerVisible to false,
 * and the lifetime effect does the rest.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import java.time.LocalDate

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.promo.BannerDecision
import ru.valvotra.vpn.promo.BannerPolicy
import ru.valvotra.vpn.promo.BannerType
import ru.valvotra.vpn.promo.MmkvBannerStateStore
import ru.valvotra.vpn.promo.TriggerContext

@Composable
fun BoxScope.AppBannerHost(
    bannerConfigs: List<BannerConfig>,
    promoBannerTrigger: Int,
    importantShown: Boolean,
    onImportantShown: () -> Unit,
    bannerBlocked: Boolean,
    onOpenUri: (String) -> Unit,
) {
    val bannerStateStore = remember { MmkvBannerStateStore() }
    var activeBanner by remember { mutableStateOf<BannerConfig?>(null) }
    var bannerVisible by remember { mutableStateOf(false) }
    // These updated-state wrappers let the promo effect read the flags as they are after its
    // delay, not as they were when it launched.
    val bannerBlockedState by rememberUpdatedState(bannerBlocked)
    val importantShownState by rememberUpdatedState(importantShown)

    // Keyed on activeBanner, so assigning a banner starts this lifetime and clearing it to null
    // makes the effect return at once.
    LaunchedEffect(activeBanner) {
        val banner = activeBanner ?: return@LaunchedEffect
        bannerVisible = true
        val visibleMs = if (banner.type == BannerType.IMPORTANT) {
            BANNER_IMPORTANT_MS
        } else {
            BANNER_PROMO_MS
        }
        // Wait until the banner gets hidden or the display time runs out.
        withTimeoutOrNull(visibleMs) {
            snapshotFlow { bannerVisible }.filter { visible -> !visible }.first()
        }
        // Hiding first and clearing only after BANNER_EXIT_MS keeps the banner composed during its
        // exit, and the null activeBanner then lets either picker show another.
        bannerVisible = false
        delay(BANNER_EXIT_MS)
        activeBanner = null
    }

    LaunchedEffect(bannerConfigs, bannerBlocked) {
        // An empty config list, a banner on screen, an earlier important show or a block each skip
        // the check, for example on the first composition with no configs loaded yet.
        if (importantShownState || activeBanner != null || bannerConfigs.isEmpty() || bannerBlocked) return@LaunchedEffect
        val decision = BannerPolicy.decide(TriggerContext.APP_OPEN, LocalDate.now(), bannerConfigs, bannerStateStore)
        if (decision is BannerDecision.Show) {
            BannerPolicy.onShow(decision.banner, LocalDate.now(), bannerStateStore)
            onImportantShown()
            activeBanner = decision.banner
        }
    }

    LaunchedEffect(promoBannerTrigger) {
        // A value of zero or below, such as an initial 0, never shows a promo, and each new
        // positive value schedules one check.
        if (promoBannerTrigger <= 0) return@LaunchedEffect
        delay(BANNER_PROMO_DELAY_MS)
        // Rechecked after the 3 s wait, so a banner or block that appeared meanwhile takes
        // precedence.
        if (importantShownState || activeBanner != null || bannerBlockedState) return@LaunchedEffect
        val decision = BannerPolicy.decide(TriggerContext.POST_CONNECT, LocalDate.now(), bannerConfigs, bannerStateStore)
        if (decision is BannerDecision.Show) {
            BannerPolicy.onShow(decision.banner, LocalDate.now(), bannerStateStore)
            activeBanner = decision.banner
        }
    }

    LaunchedEffect(bannerBlocked) {
        // This only hides the banner, and the lifetime effect sees the change and runs the exit
        // and clearing.
        if (bannerBlocked) bannerVisible = false
    }

    activeBanner?.let { banner ->
        val onTap = remember(banner.id) {
            {
                banner.url?.let(onOpenUri)
                BannerPolicy.onTap(banner, bannerStateStore)
                bannerVisible = false
            }
        }
        val onSwipe = remember(banner.id) {
            {
                BannerPolicy.onSwipe(banner, LocalDate.now(), bannerStateStore)
                bannerVisible = false
            }
        }
        val onNeverAsk = remember(banner.id) {
            {
                BannerPolicy.onNeverAsk(banner, bannerStateStore)
                bannerVisible = false
            }
        }
        AppBanner(
            banner = banner,
            visible = bannerVisible && !bannerBlocked,
            onTap = onTap,
            onSwipe = onSwipe,
            onNeverAsk = onNeverAsk,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

/**
 * Display time for IMPORTANT banners, while other types get BANNER_PROMO_MS.
 */
private const val BANNER_IMPORTANT_MS = 12_000L
private const val BANNER_PROMO_MS = 8_000L
private const val BANNER_PROMO_DELAY_MS = 3_000L
private const val BANNER_EXIT_MS = 520L
