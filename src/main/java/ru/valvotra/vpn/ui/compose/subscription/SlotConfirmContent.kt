/*
 * Builds the confirm step of the slot top-up sheet. SlotConfirmStep collects the view model's
 * state flows and passes them, with callbacks that call back into the view model, to
 * SlotConfirmContent. SlotConfirmContent draws the receipt, notices, method choice, error notes
 * and pay button. On each opening it picks a default payment lane once the quote has finished
 * loading. The pay callback charges a saved method, reports a saved id that is not in the list, or
 * starts a new payment that opens a URL.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType
import ru.valvotra.vpn.ui.compose.viewmodel.QuoteState
import ru.valvotra.vpn.ui.compose.viewmodel.SlotQuick
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.slotBanNotice
import ru.valvotra.vpn.ui.compose.viewmodel.slotQuickMethods

@Composable
fun SlotConfirmHeader(taken: Int, total: Int, onBack: () -> Unit) =
    ConfirmHeader("Ещё ${slotWord((total - taken).coerceAtLeast(1))}", onBack)

@Composable
fun SlotConfirmContent(
    open: Boolean,
    taken: Int,
    total: Int,
    target: Int,
    quote: QuoteState,
    seatName: String,
    savedMethods: List<PaymentMethod>,
    paymentTypes: List<NewPaymentType>,
    selectedPaymentType: NewPaymentType,
    paying: Boolean,
    paymentOpened: Boolean,
    payError: String?,
    onPaymentTypeChange: (NewPaymentType) -> Unit,
    onPay: () -> Unit,
    onShowLicense: () -> Unit,
    onShowPrivacy: () -> Unit,
    quick: SlotQuick = SlotQuick(),
    quickEnabled: Boolean = true,
    primaryId: Int? = null,
    selectedId: Int? = null,
    notice: String? = null,
    chargeError: String? = null,
    onSavedPick: (Int) -> Unit = {},
) {
    val quoted = (quote as? QuoteState.Loaded)?.quote?.amountRub
    val quick2 = slotQuickMethods(quote, quick, savedMethods)
    val primary = primaryOf(savedMethods, primaryId)
    // Both flags are keyed on open, so they reset each time the sheet opens or closes; userChose
    // is set only through onPick, so a manual pick is never overwritten by the default.
    val userChose = remember(open) { mutableStateOf(false) }
    val defaulted = remember(open) { mutableStateOf(false) }
    // The default waits while the quote is Loading, because the quick method list depends on the
    // quote. If quickEnabled is false, no default is picked at all.
    val quotePending = quickEnabled && quote is QuoteState.Loading
    val decisionReady = quickEnabled && !quotePending
    // Picks a default payment lane once per opening, unless the user already chose one.
    LaunchedEffect(open, decisionReady) {
        if (!open || !decisionReady) return@LaunchedEffect
        // defaulted is set before the userChose check, so the effect acts at most once per opening
        // even when decisionReady flips again; it also tells MethodChoice the lanes are ready.
        if (defaulted.value) return@LaunchedEffect
        defaulted.value = true
        if (userChose.value) return@LaunchedEffect
        val method = defaultQuickMethod(quick2, primary)
        // With no default saved method, the new-payment lane with SBP is selected.
        if (method != null) onSavedPick(method.id) else onPaymentTypeChange(NewPaymentType.SBP)
    }
    // Choice is null when selectedId names a method absent from quick2, for example one the
    // current quote filtered out.
    val choice: LaneChoice? = when {
        selectedId == null -> LaneChoice.New(selectedPaymentType)
        quick2.any { it.id == selectedId } -> LaneChoice.Saved(selectedId)
        else -> null
    }
    // Paying needs an open sheet, a loaded price and no payment in flight. Once a new-payment page
    // has been opened, only a saved lane can pay again. A null choice passes while no page is
    // open.
    val toJoin = open && quoted != null && !paying &&
        (choice is LaneChoice.Saved || !paymentOpened)
    Spacer(Modifier.height(12.dp))
    Receipt(slotReceiptLines(taken, total, target, quote, seatName, tick = false))
    // An explicit notice takes precedence over the ban notice derived from the quote.
    val notice2 = notice ?: slotBanNotice(quote, quick)
    if (notice2 != null) {
        Spacer(Modifier.height(12.dp))
        SheetNotice(notice2)
    }
    MethodChoice(
        saved = quick2,
        primaryId = primary?.id,
        choice = choice,
        ready = defaulted.value,
        onPick = { pick ->
            userChose.value = true
            when (pick) {
                is LaneChoice.Saved -> onSavedPick(pick.id)
                is LaneChoice.New -> onPaymentTypeChange(pick.type)
            }
        },
        newTypes = paymentTypes,
    )
    val err = (quote as? QuoteState.Failed)?.message
    if (err != null) {
        Spacer(Modifier.height(12.dp))
        SheetErrorNote("Не удалось узнать цену доплаты", err)
    }
    if (payError != null) {
        Spacer(Modifier.height(12.dp))
        SheetErrorNote("Не удалось перейти к оплате", payError)
    }
    if (chargeError != null) {
        Spacer(Modifier.height(12.dp))
        SheetErrorNote("Оплата не прошла", chargeError)
    }
    Spacer(Modifier.height(12.dp))
    ConfirmPayButton(
        label = if (paymentOpened && choice !is LaneChoice.Saved) "ОПЛАТА ОТКРЫТА" else "ОПЛАТИТЬ",
        amountRub = quoted,
        logoType = (choice as? LaneChoice.New)?.type,
        enabled = toJoin,
        loading = paying,
        caption = payCaptionOf(choice, quick2),
        onPay = onPay,
    )
    Spacer(Modifier.height(10.dp))
    OfferNote(onShowLicense, onShowPrivacy)
}

@Composable
fun SlotConfirmStep(
    viewModel: SlotTopUpViewModel,
    open: Boolean,
    taken: Int,
    total: Int,
    plan: String,
    seatName: String,
    savedMethods: List<PaymentMethod>,
    quickEnabled: Boolean,
    primaryId: Int?,
    onOpenUrl: (String) -> Unit,
    onShowLicense: () -> Unit,
    onShowPrivacy: () -> Unit,
) {
    // Each flow is collected separately, so a change in any one of them recomposes the step.
    val target by viewModel.target.collectAsState()
    val quote by viewModel.quote.collectAsState()
    val paymentType by viewModel.paymentType.collectAsState()
    val paying by viewModel.paying.collectAsState()
    val paymentOpened by viewModel.paymentOpened.collectAsState()
    val payError by viewModel.payError.collectAsState()
    val quick by viewModel.quick.collectAsState()
    val selectedId by viewModel.selectedSavedId.collectAsState()
    val notice by viewModel.notice.collectAsState()
    val chargeError by viewModel.chargeError.collectAsState()
    SlotConfirmContent(
        open = open, taken = taken, total = total, target = target, quote = quote,
        seatName = seatName, savedMethods = savedMethods,
        paymentTypes = NewPaymentType.offered,
        selectedPaymentType = paymentType,
        paying = paying, paymentOpened = paymentOpened, payError = payError,
        onPaymentTypeChange = { viewModel.selectPaymentType(it) },
        onPay = {
            val id = selectedId
            val method = id?.let { slotQuickMethods(quote, quick, savedMethods).firstOrNull { m -> m.id == it } }
            when {
                method != null -> viewModel.paySeatWithSaved(method)
                id != null -> viewModel.savedNotShown()
                else -> viewModel.payOnlySeat(plan, paymentType.apiValue, onOpenUrl)
            }
        },
        onShowLicense = onShowLicense, onShowPrivacy = onShowPrivacy,
        quick = quick, quickEnabled = quickEnabled, primaryId = primaryId, selectedId = selectedId,
        notice = notice, chargeError = chargeError,
        onSavedPick = { viewModel.selectSaved(it) },
    )
}
