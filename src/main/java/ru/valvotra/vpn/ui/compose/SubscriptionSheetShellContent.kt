/*
 * Builds the composable body of the subscription sheet, which receives the current purchase step
 * and a paying flag and draws the matching screen. Every state holder is captured by the returned
 * lambda and read through value inside it, so Compose redraws the body when any of them changes.
 * Slot shows the seat top-up selector, and pressing pay sets topUpConfirm and asks plansViewModel
 * to load payment methods. Renew shows term selection, and proceeding closes the renew sheet and
 * opens the confirm sheet. Confirm branches on origin: RENEW shows the renewal confirmation, and
 * any other origin shows the seat top-up confirmation.
 */
package ru.valvotra.vpn.ui.compose

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.sheets.ConfirmSheetContent
import ru.valvotra.vpn.ui.compose.sheets.RenewSheetContent
import ru.valvotra.vpn.ui.compose.subscription.PaymentSuccessHost
import ru.valvotra.vpn.ui.compose.subscription.PurchaseOrigin
import ru.valvotra.vpn.ui.compose.subscription.PurchaseStep
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.SlotConfirmStep
import ru.valvotra.vpn.ui.compose.subscription.SlotTopUpContent
import ru.valvotra.vpn.ui.compose.subscription.formatShortDate
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import ru.valvotra.vpn.ui.compose.viewmodel.AppUiState
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.QuoteState
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Содержимое SubscriptionSheetShell: показывает нужный шаг покупки.
 */
internal fun subscriptionSheetShellContent(
    plansViewModel: PlansViewModel,
    purchaseGoBack: (PurchaseStep) -> Unit,
    activity: ComposeMainActivity,
    successHost: PaymentSuccessHost,
    vpnViewModel: VpnViewModel,
    subscriptionNow: SubscriptionInfo?,
    showRenewSheet: MutableState<Boolean>,
    showConfirmSheet: MutableState<Boolean>,
    topUpShown: MutableState<SeatsView?>,
    slotTopUpViewModel: SlotTopUpViewModel,
    topUpTarget: State<Int>,
    topUpMin: State<Int>,
    topUpQuote: State<QuoteState>,
    topUpPaying: State<Boolean>,
    topUpOpened: State<Boolean>,
    topUpPayError: State<String?>,
    topUpConfirm: MutableState<Boolean>,
    showLicenseAgreement: MutableState<Boolean>,
    showAgreement: MutableState<Boolean>,
    currentExpiresAt: State<String?>,
    appStateForPurchase: State<AppUiState>,
    savedMethods: State<List<PaymentMethod>>,
    savedMethodsKnown: State<Boolean>,
): @Composable ColumnScope.(PurchaseStep, Boolean) -> Unit = { step, paying ->
    when (step) {
        // ── Доплата участника ───────────────────────────────────────
        PurchaseStep.Slot -> {
            // Nothing is drawn while topUpShown is null. The seats' used, limit and ceiling feed
            // the seats used, current and maximum fields. The form stays locked while topUpPaying
            // is true. The end date is null when there is no subscription.
            topUpShown.value?.let { seats ->
                SlotTopUpContent(
                    seatsUsed = seats.used,
                    seatsNow = seats.limit,
                    max = seats.ceiling,
                    target = topUpTarget.value,
                    min = topUpMin.value,
                    quote = topUpQuote.value,
                    currentEndDate = formatShortDate(subscriptionNow?.expiresAt),
                    locked = topUpPaying.value,
                    paymentOpened = topUpOpened.value,
                    payError = topUpPayError.value,
                    onTargetChange = slotTopUpViewModel::setTarget,
                    onPay = {
                        topUpConfirm.value = true
                        plansViewModel.loadPaymentMethods()
                    },
                )
            }
        }
        // ── Продление: выбор срока, затем подтверждение ──
        is PurchaseStep.Renew -> RenewSheetContent(
            viewModel = plansViewModel,
            startRetry = paying,
            onProceedToConfirm = {
                showRenewSheet.value = false
                showConfirmSheet.value = true
            },
        )

        is PurchaseStep.Confirm -> {
            // Подтверждение продления
            if (step.origin == PurchaseOrigin.RENEW) {
                // Here paying is passed as open, and back calls purchaseGoBack with this same
                // step. URLs open through an ACTION_VIEW intent started from the activity. An
                // unknown payment outcome only triggers refreshMe, with no message. currentDevices
                // is null when the subscription is missing, shared or not effectively active. For
                // example, a shared subscription with devicesLimit 5 passes null, and an active
                // personal one passes 5.
                ConfirmSheetContent(
                    viewModel = plansViewModel,
                    open = paying,
                    onBack = { purchaseGoBack(step) },
                    onOpenUrl = { url ->
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        )
                    },
                    onPaymentSuccess = { successHost.paymentSuccess() },
                    onPaymentError = { msg -> successHost.say(msg) },
                    onOutcomeUnknown = { vpnViewModel.refreshMe() },
                    onShowLicense = { showLicenseAgreement.value = true },
                    onShowPrivacy = { showAgreement.value = true },
                    currentExpiresAt = currentExpiresAt.value,
                    selectedMethodId = appStateForPurchase.value.paymentMethod?.id,
                    // Лимит устройств передаётся только для активной личной подписки
                    currentDevices = subscriptionNow
                        ?.takeIf { !it.isShared && isSubscriptionEffectivelyActive(it) }
                        ?.devicesLimit,
                )
            } else {
                // Подтверждение доплаты участников
                val seats = topUpShown.value
                // Every origin except RENEW arrives here, and a null topUpShown leaves this step
                // empty.
                if (seats != null) {
                    // total receives seats.used and taken receives seats.limit. plan falls back to
                    // "month" when there is no subscription. seatName is the formatted expiry
                    // date, or an empty string when formatting gives null. Quick payment follows
                    // savedMethodsKnown, and primaryId is the payment method selected in the app
                    // state, if any.
                    SlotConfirmStep(
                        viewModel = slotTopUpViewModel,
                        open = paying,
                        total = seats.used,
                        taken = seats.limit,
                        plan = subscriptionNow?.plan ?: "month",
                        seatName = formatShortDate(subscriptionNow?.expiresAt).orEmpty(),
                        savedMethods = savedMethods.value,
                        quickEnabled = savedMethodsKnown.value,
                        primaryId = appStateForPurchase.value.paymentMethod?.id,
                        onOpenUrl = { url ->
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                            )
                        },
                        onShowLicense = { showLicenseAgreement.value = true },
                        onShowPrivacy = { showAgreement.value = true },
                    )
                }
            }
        }
    }
}
