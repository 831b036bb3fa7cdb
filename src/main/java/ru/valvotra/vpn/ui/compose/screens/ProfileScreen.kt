/*
 * Builds the profile tab from the VpnViewModel app state and a SubscriptionControlViewModel.
 * ProfileScreen collects appState and lays out a scrolling column inside SeatsUnlinkHost. It also
 * places an update modal and an ActivateCodeSheet there, whose visibility, loading and error flags
 * are local Compose state. ProfileSubscriptionCard turns the subscription and the control view
 * model's flows into one remembered CardControl plus progress values for UnifiedPremiumCard, and
 * starts seat loading for active, non-shared subscriptions. Promo activation goes through
 * activateShareCode, whose callback either maps the response into SuccessModalData.PromoCode or
 * stores an error message that the sheet shows.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description as FilledDescription
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.data.model.UserInfo
import ru.valvotra.vpn.ui.compose.formatIsoDate
import ru.valvotra.vpn.ui.compose.components.MenuItem
import ru.valvotra.vpn.ui.compose.components.MenuSection
import ru.valvotra.vpn.ui.compose.components.PromoCodeCard
import ru.valvotra.vpn.ui.compose.components.RaffleSupportSection
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.UnifiedPremiumCard
import ru.valvotra.vpn.ui.compose.components.update.BentoPanel
import ru.valvotra.vpn.ui.compose.components.update.UpdateMenuItemActive
import ru.valvotra.vpn.ui.compose.components.update.UpdateMenuItemDone
import ru.valvotra.vpn.ui.compose.components.update.UpdateModalContent
import ru.valvotra.vpn.updater.UpdateCheckReducer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import ru.valvotra.vpn.ui.compose.sheets.ActivateCodeSheet
import ru.valvotra.vpn.ui.compose.subscription.CardControl
import ru.valvotra.vpn.ui.compose.subscription.SeatsUnlinkHost
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.cardControlOf
import ru.valvotra.vpn.ui.compose.theme.LocalNavBarHeight
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.utils.calculateSubscriptionProgress
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Profile tab: subscription card, promo code card, menu sections,
 * raffle/support section and update footer. This composable owns the
 * screen-level state of the update modal and the promo code sheet.
 */
@Composable
fun ProfileScreen(
    vpnViewModel: VpnViewModel = hiltViewModel(),
    controlViewModel: SubscriptionControlViewModel,
    onNavigatePlans: () -> Unit = {},
    onShowPayments: () -> Unit = {},
    onAddSeat: (SeatsView) -> Unit = {},
    onNavigateAgreement: () -> Unit = {},
    onShowLicense: () -> Unit = {},
    onPromoSuccess: (SuccessModalData.PromoCode) -> Unit = {},
    unreadSupport: Int = 0,
    onShowSupport: () -> Unit = {},
    onRaffleClick: () -> Unit = {}
) {
    // Every field read from appState below comes from this one collected snapshot, so any emission
    // of appState recomposes the whole screen.
    val appState by vpnViewModel.appState.collectAsState()
    val context = LocalContext.current
    // Saved across configuration changes and process death.
    var showUpdateModal by rememberSaveable { mutableStateOf(false) }
    // Unlike showUpdateModal, this flag uses plain remember, so the sheet's open state is lost
    // whenever the composition is recreated, for example after a configuration change.
    var showActivateCodeSheet by remember { mutableStateOf(false) }
    // Set to true in onActivate and back to false in the activation callback on both success and
    // failure, so the sheet shows a loader only while a request is pending.
    var activateCodeLoading by remember { mutableStateOf(false) }
    // A null value means no error text. It is cleared when the sheet is opened, on dismiss and at
    // the start of each activation attempt.
    var activateCodeError by remember { mutableStateOf<String?>(null) }

    // Captured on each recomposition. The backdrop click handler and the modal arguments therefore
    // use the downloadState and update fields from the latest composition.
    val update = appState.updateInfo
    val downloadState = update.downloadState

    // Check for updates on entering profile
    LaunchedEffect(Unit) { vpnViewModel.checkForUpdate() }

    // The scrolling column, the update modal and the activation sheet all sit in SeatsUnlinkHost's
    // content lambda. The two overlays are declared after the column.
    SeatsUnlinkHost(
        modifier = Modifier.fillMaxSize()
    ) {
        // The background is applied before verticalScroll, so it fills the viewport. The paddings
        // come after verticalScroll, so they become part of the scrolled content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 8.dp)
        ) {
            // Page title
            Text(
                "Профиль",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
            )

            // Subscription
            ProfileSubscriptionCard(
                user = appState.user,
                sub = appState.subscription,
                subLoading = appState.isLoading,
                paymentMethod = appState.paymentMethod,
                autoRenew = appState.autoRenew,
                renewalPrice = appState.renewalPrice,
                controlViewModel = controlViewModel,
                onNavigatePlans = onNavigatePlans,
                onShowPayments = onShowPayments,
                onAddSeat = onAddSeat,
                onShowSupport = onShowSupport,
                onRefreshMe = { vpnViewModel.refreshMe() }
            )

            Spacer(Modifier.height(8.dp))

            // Promo code -> in-app activation
            PromoCodeCard(
                onClick = {
                    activateCodeError = null
                    showActivateCodeSheet = true
                }
            )

            Spacer(Modifier.height(20.dp))

            // Management
            MenuSection(
                title = "Управление",
                items = managementMenuItems(onShowPayments)
            )

            Spacer(Modifier.height(20.dp))

            // Information
            MenuSection(
                title = "Информация",
                items = listOf(
                    MenuItem(icon = Icons.Outlined.Description, title = "Лицензионное соглашение", onClick = onShowLicense),
                    MenuItem(icon = Icons.Default.FilledDescription, title = "Политика конфиденциальности", onClick = onNavigateAgreement)
                )
            )

            Spacer(Modifier.height(20.dp))

            // Raffle + support
            RaffleSupportSection(
                unreadSupport = unreadSupport,
                onRaffleClick = onRaffleClick,
                onSupportClick = onShowSupport
            )

            Spacer(Modifier.height(20.dp))

            // Update footer (bento): an available update opens the modal; otherwise the version
            // status starts a check when tapped.
            BentoPanel {
                // Picks the footer entry. An available update shows the active item for
                // update.version; any other case shows the version-status item.
                if (update.isAvailable) {
                    // Tapping only raises showUpdateModal. The modal itself is drawn by the
                    // AnimatedVisibility block further down.
                    UpdateMenuItemActive(update.version) { showUpdateModal = true }
                } else {
                    // The status text comes from UpdateCheckReducer, which gets a literal version
                    // string and the current checkState. A tap calls triggerBetaCheck, not the
                    // checkForUpdate call made on entry.
                    UpdateMenuItemDone(UpdateCheckReducer.versionStatusText("1.0.57", update.checkState), { vpnViewModel.triggerBetaCheck() })
                }
            }

            Spacer(Modifier.height(24.dp))
            // Adds the navigation bar height below the last item, so the bottom of the content can
            // be scrolled above that height.
            Spacer(Modifier.height(LocalNavBarHeight.current))
        }

        // Update modal with fade in/out animation
        AnimatedVisibility(
            visible = showUpdateModal,
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300))
        ) {
            // A dimmed backdrop closes the modal on tap, except while the update is downloading
            // or installing; taps on the dialog itself are consumed.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .clickable(remember { MutableInteractionSource() }, null) {
                        // While the update is DOWNLOADING or INSTALLING, backdrop taps are
                        // ignored. Every other DownloadState value, including a failed one, lets
                        // the tap close the modal.
                        if (downloadState != DownloadState.DOWNLOADING && downloadState != DownloadState.INSTALLING) {
                            showUpdateModal = false
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // This empty clickable has no indication. It consumes taps on the dialog area so
                // they never reach the backdrop handler, which would otherwise close the modal
                // whenever the user touches its content.
                Box(Modifier.clickable(remember { MutableInteractionSource() }, null) {}) {
                    // The close lambda passed here hides the modal without checking downloadState,
                    // unlike the backdrop. The download lambda forwards the URL together with
                    // update.version, and install takes no arguments.
                    UpdateModalContent(
                        update.version, update.releaseNotes, update.apkUrl, downloadState, update.downloadProgress,
                        { showUpdateModal = false },
                        { url -> vpnViewModel.downloadUpdate(url, update.version) },
                        { vpnViewModel.installUpdate() },
                        update.lastError
                    )
                }
            }
        }

        // Promo code sheet (in-app activation via backend)
        val dismissActivateCode = {
            showActivateCodeSheet = false
            activateCodeError = null
        }
        // Enabled only while the sheet is visible. In that case system back goes through
        // dismissActivateCode, which also clears the error. Otherwise back presses are left to
        // other handlers.
        BackHandler(enabled = showActivateCodeSheet) { dismissActivateCode() }

        // The sheet is always composed, and its visible parameter alone decides whether it shows.
        // onActivate sets loading and clears the old error before calling activateShareCode. The
        // result callback then resets loading before it handles success or failure.
        ActivateCodeSheet(
            visible = showActivateCodeSheet,
            onDismiss = dismissActivateCode,
            onActivate = { code ->
                activateCodeLoading = true
                activateCodeError = null
                vpnViewModel.activateShareCode(code) { result ->
                    activateCodeLoading = false
                    // On success the sheet closes. The error is not touched here because it was
                    // already cleared when this attempt started.
                    result.onSuccess { body ->
                        showActivateCodeSheet = false
                        // Maps promo days to a label. For example, 30 gives "1 мес", 365 gives "1
                        // год", and 14 falls to the else branch as "14 дн.". A response without
                        // promo days gets "Активирован".
                        val daysLabel = when (val days = body.promo?.days) {
                            30 -> "1 мес"
                            90 -> "3 мес"
                            180 -> "6 мес"
                            365 -> "1 год"
                            null -> "Активирован"
                            else -> "$days дн."
                        }
                        // Prefers promo days. Without them, the day count comes from the
                        // subscription plan name: for example, "quarter" gives 90, while an
                        // unknown plan or no subscription gives null. In the plan case, daysLabel
                        // is still "Активирован", because it only looks at promo days.
                        val addedDays = body.promo?.days ?: run {
                            val p = body.subscription?.plan
                            when (p) {
                                "month" -> 30
                                "quarter" -> 90
                                "halfyear" -> 180
                                "year" -> 365
                                else -> null
                            }
                        }
                        // Formatted only when expiresAt is present. expiryUnknown below is true
                        // exactly when expiresAt is null, so expires and expiryUnknown never both
                        // carry a value.
                        val expires = body.subscription?.expiresAt?.let { formatIsoDate(it) }
                        onPromoSuccess(
                            SuccessModalData.PromoCode(
                                planLabel = daysLabel,
                                periodDays = addedDays,
                                expiresAt = expires,
                                promoMessage = body.promo?.message,
                                expiryUnknown = body.subscription?.expiresAt == null
                            )
                        )
                    }
                    // A failure keeps the sheet open and shows the throwable's message. When the
                    // message is null, the fixed "Ошибка" text is shown instead.
                    result.onFailure { err ->
                        activateCodeError = err.message ?: "Ошибка"
                    }
                }
            },
            isLoading = activateCodeLoading,
            errorText = activateCodeError
        )
    }
}

// === Subscription card ===

/**
 * Subscription card: collects the [SubscriptionControlViewModel] state,
 * builds one [CardControl] via [cardControlOf] and renders
 * [UnifiedPremiumCard]. Shows a loader while the subscription is loading.
 */
@Composable
fun ProfileSubscriptionCard(
    user: UserInfo?,
    sub: SubscriptionInfo?,
    subLoading: Boolean,
    paymentMethod: PaymentMethodInfo?,
    autoRenew: Boolean,
    renewalPrice: Int?,
    controlViewModel: SubscriptionControlViewModel,
    onNavigatePlans: () -> Unit,
    onShowPayments: () -> Unit,
    onAddSeat: (SeatsView) -> Unit,
    onShowSupport: () -> Unit,
    onRefreshMe: () -> Unit
) {
    // Recomputed on every recomposition from sub. It serves as a key for the effects below and as
    // a key and input for the remembered control.
    val isActive = isSubscriptionEffectivelyActive(sub)

    // Keep the view model's device maximum in sync with the subscription.
    LaunchedEffect(sub?.devicesMax) {
        // Restarts only when devicesMax changes. It passes null when either the subscription or
        // its devicesMax is missing.
        controlViewModel.setDevicesMax(sub?.devicesMax)
    }
    // Load seats on entry for an active, non-shared subscription.
    LaunchedEffect(isActive, sub?.isShared, sub?.devicesCount, sub?.devicesLimit) {
        // Inactive subscriptions do nothing here. Because devicesCount and devicesLimit are effect
        // keys, seatsOnEntry runs again each time either count changes while the subscription
        // stays active and non-shared.
        if (isActive) {
            if (sub != null && !sub.isShared) {
                controlViewModel.seatsOnEntry()
            }
        }
    }
    // Used as an effect key, so the refresh loop restarts if a different lifecycle owner is
    // supplied.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Background seat refresh while RESUMED for an active, non-shared subscription.
    LaunchedEffect(lifecycleOwner, isActive, sub?.isShared) {
        if (isActive && sub != null && !sub.isShared) {
            // repeatOnLifecycle runs keepSeatsFresh each time the lifecycle reaches RESUMED and
            // cancels it when the lifecycle drops below that state. The whole effect is also
            // cancelled when a key changes, for example when the subscription becomes shared or
            // inactive.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                controlViewModel.keepSeatsFresh()
            }
        }
    }

    // One control object for the card; rebuilt when a read dependency changes.
    val seats by controlViewModel.seats.collectAsState()
    // Each flow is read through .value, so these locals are plain values. They serve both as
    // cardControlOf inputs and as keys for the remember call below.
    val unlinkingDeviceId = controlViewModel.unlinkingDeviceId.collectAsState().value
    val unlinkError = controlViewModel.deviceUnlinkError.collectAsState().value
    val programsUnlinking = controlViewModel.unlinkingProgramId.collectAsState().value
    val shelf = controlViewModel.slotFromPrice.collectAsState().value
    val giftUnlinking = controlViewModel.unlinkingGiftId.collectAsState().value
    val giftNote = controlViewModel.giftNote.collectAsState().value
    val seatsNote = controlViewModel.seatsNote.collectAsState().value
    val relinkBusy = controlViewModel.relink.busy.collectAsState().value
    // The same CardControl instance is reused until one of the listed keys changes.
    // controlViewModel, onAddSeat and onRefreshMe are captured by the lambdas inside but are not
    // keys.
    val control = remember(
        sub,
        isActive,
        seats,
        paymentMethod,
        autoRenew,
        renewalPrice,
        unlinkingDeviceId,
        unlinkError,
        programsUnlinking,
        shelf,
        giftUnlinking,
        giftNote,
        seatsNote,
        relinkBusy,
        onShowPayments,
        onShowSupport
    ) {
        // The unlink and restore callbacks pass onRefreshMe as their completion, so the app state
        // is refreshed after they finish. Hide has no such completion. onSlotAction does nothing
        // while seats is still null.
        cardControlOf(
            subscription = sub,
            isActive = isActive,
            seats = seats,
            paymentMethod = paymentMethod,
            autoRenew = autoRenew,
            renewalPrice = renewalPrice,
            onOpenPaymentMethods = onShowPayments,
            unlinkingDeviceId = unlinkingDeviceId,
            deviceUnlinkError = unlinkError,
            onUnlinkDevice = { id -> controlViewModel.unlinkDevice(id) { onRefreshMe() } },
            onDismissUnlinkError = { controlViewModel.dismissDeviceUnlinkError() },
            unlinkingProgramId = programsUnlinking,
            onUnlinkProgram = { id -> controlViewModel.unlinkProgram(id) { onRefreshMe() } },
            slotFromPrice = shelf,
            onSlotAction = {
                seats?.let { seatsView -> onAddSeat(seatsView) }
            },
            unlinkingGiftId = giftUnlinking,
            giftNote = giftNote,
            onUnlinkGift = { gift -> controlViewModel.unlinkGift(gift) { onRefreshMe() } },
            onDismissGiftNote = { controlViewModel.dismissGiftNote() },
            onOpenSupport = onShowSupport,
            seatsNote = seatsNote,
            onStaleSeatTap = { controlViewModel.refreshStaleSeats() },
            relinkingProgramId = relinkBusy,
            onRestoreProgram = { id -> controlViewModel.relink.restore(id) { onRefreshMe() } },
            onHideProgram = { id -> controlViewModel.relink.hide(id) }
        )
    }

    // Progress data from shared util.
    val progress = remember(sub) {
        // Takes the first non-null of startedAt, startDate and createdAt. When all three are null,
        // or sub is null, the start passed on is null.
        val rawStart = sub?.startedAt ?: sub?.startDate ?: sub?.createdAt
        // Because this is remembered with sub as the only key, the progress values are computed
        // once per subscription instance and reused on later recompositions.
        calculateSubscriptionProgress(
            startIso = rawStart,
            endIso = sub?.expiresAt,
            plan = sub?.plan
        )
    }

    // The placeholder appears only while loading with no subscription yet. A subscription already
    // in memory keeps the full card during a reload. A finished load with no subscription renders
    // the card with the inactive flag.
    if (subLoading && sub == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF0D120F))
        ) {
            // The spinner is centred in a fixed 180dp rounded box.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = brand
            )
        }
        // The effects and the remembered control above are still registered in this composition,
        // because they come before this early return.
        return
    }

    // Both renew and subscribe go to onNavigatePlans. The device counts fall back to 0 and the
    // avatar URL to null when there is no subscription or no user.
    UnifiedPremiumCard(
        active = isActive,
        avatarUrl = user?.let { "https://api.dicebear.com/7.x/micah/png?seed=${it.id}&backgroundColor=transparent" },
        devicesCount = sub?.devicesCount ?: 0,
        devicesLimit = sub?.devicesLimit ?: 0,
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
        shareCode = sub?.shareCode,
        control = control
    )
}

/**
 * Builds a new one-item list on every call, holding the payments entry whose tap invokes
 * onShowPayments.
 */
fun managementMenuItems(onShowPayments: () -> Unit): List<MenuItem> = listOf(
    MenuItem(icon = Icons.Default.CreditCard, title = "Оплата", subtitle = "Автопродление, способы, платежи", onClick = onShowPayments)
)
