/*
 * Builds the header and body of a subscription payment confirmation sheet that reads all of its
 * state from PlansViewModel flows. The body shows a receipt summary, the card or SBP choice, the
 * pay button and an optional "check payment" button. A tap on the pay button takes one of two
 * paths: quickPay for a saved card that is still offered, or createPayment for a new method, whose
 * result is either a URL to open or a direct success. The sheet tells the view model while it is
 * open. It picks a default payment method once per opening, unless the user has already chosen
 * one.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import ru.valvotra.vpn.ui.compose.planPeriodWord
import ru.valvotra.vpn.ui.compose.subscription.ConfirmHeader
import ru.valvotra.vpn.ui.compose.subscription.ConfirmPayButton
import ru.valvotra.vpn.ui.compose.subscription.LaneChoice
import ru.valvotra.vpn.ui.compose.subscription.MethodChoice
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.OfferNote
import ru.valvotra.vpn.ui.compose.subscription.Receipt
import ru.valvotra.vpn.ui.compose.subscription.ReceiptLine
import ru.valvotra.vpn.ui.compose.subscription.ReceiptTone
import ru.valvotra.vpn.ui.compose.subscription.SheetNotice
import ru.valvotra.vpn.ui.compose.subscription.defaultQuickMethod
import ru.valvotra.vpn.ui.compose.subscription.formatShortDate
import ru.valvotra.vpn.ui.compose.subscription.payCaptionOf
import ru.valvotra.vpn.ui.compose.subscription.primaryOf
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate
import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType
import ru.valvotra.vpn.ui.compose.viewmodel.PaymentFailure
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.paymentErrorText

/**
 * Shown when the pay button is tapped with a saved card that is no longer among the quick methods;
 * the choice is switched to SBP at the same time.
 */
private const val CARD_NOT_SHOWN = "Этой карты больше нет в списке. Выбрана оплата через СБП."

/** Формат дат в строках свода */
private val RECEIPT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Header title. The verb depends only on whether an expiry exists (a new subscription versus a
 * renewal), followed by the period word for the plan id.
 */
@Composable
fun ConfirmSheetHeader(
    viewModel: PlansViewModel,
    /** null — новая подписка («Оформить»), иначе продление */
    currentExpiresAt: String?,
    onBack: () -> Unit
) {
    val info by viewModel.selectedPlan.collectAsState()
    // Renders nothing until a plan is selected.
    val info_ = info ?: return
    val verb = if (currentExpiresAt == null) "Оформить на " else "Продлить на "
    ConfirmHeader(verb + planPeriodWord(info_.id), onBack)
}

/**
 * Содержимое листа подтверждения: свод платежа (устройства · срок ·
 * дата), выбор карты или СБП, кнопка «ОПЛАТИТЬ», кнопка «Проверить
 * оплату», safety-note.
 */
@Composable
fun ConfirmSheetContent(
    viewModel: PlansViewModel,
    open: Boolean,
    onBack: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onPaymentSuccess: () -> Unit,
    onPaymentError: (MoneyWord) -> Unit,
    /** Исход оплаты неизвестен (PaymentFailure.outcomeUnknown). */
    onOutcomeUnknown: () -> Unit,
    onShowLicense: () -> Unit,
    onShowPrivacy: () -> Unit,
    currentExpiresAt: String?,
    selectedMethodId: Int?,
    /** Текущее число устройств: «было» в своде. null — строка без
     *  сравнения. */
    currentDevices: Int?
) {
    // Every flow is collected here, so any change in the view model recomposes the sheet.
    val info by viewModel.selectedPlan.collectAsState()
    val deviceCount by viewModel.deviceCount.collectAsState()
    val paymentMethods by viewModel.paymentMethods.collectAsState()
    val selectedPaymentMethod by viewModel.selectedPaymentMethod.collectAsState()
    val useNewMethod by viewModel.useNewMethod.collectAsState()
    val paymentInProgress by viewModel.isPaymentInProgress.collectAsState()
    val payBusy by viewModel.payBusy.collectAsState()
    val selectedPaymentType by viewModel.selectedPaymentType.collectAsState()
    val showCheckPayment by viewModel.showCheckPayment.collectAsState()
    val quickPayAvailable by viewModel.quickPayAvailable.collectAsState()
    val paymentMethodsKnown by viewModel.paymentMethodsKnown.collectAsState()
    val quickRefused by viewModel.quickRefused.collectAsState()
    val methodNotice by viewModel.methodNotice.collectAsState()
    val quickWaitNotice by viewModel.quickWaitNotice.collectAsState()

    // VM-флаг открытого листа: ставим при открытии, снимаем при выходе
    // из композиции.
    DisposableEffect(viewModel, open) {
        // The effect is keyed on open. When open turns false, the disposal of the earlier effect
        // (captured with open = true) clears the flag, and the new effect with open = false does
        // nothing.
        if (open) viewModel.confirmSheetOpen(true)
        onDispose { if (open) viewModel.confirmSheetOpen(false) }
    }

    // Quick payment is offered only when it is available at all, and only with cards whose ids are
    // not in quickRefused.
    val quickMethods = if (quickPayAvailable) paymentMethods.filter { it.id !in quickRefused } else emptyList()

    val method = primaryOf(paymentMethods, selectedMethodId)

    // способ по умолчанию выбирается один раз за открытие и только до
    // первого касания пользователя
    var touched by remember(open) { mutableStateOf(false) }
    // Both flags are remembered per value of open, so reopening the sheet resets them and allows a
    // new default choice.
    var defaulted by remember(open) { mutableStateOf(false) }
    // This reruns when paymentMethodsKnown becomes true. The defaulted flag limits the default to
    // one run per opening. If defaultQuickMethod returns null, SBP is selected as a new payment
    // type.
    LaunchedEffect(open, paymentMethodsKnown) {
        if (open && paymentMethodsKnown && !defaulted) {
            defaulted = true
            if (!touched) {
                defaultQuickMethod(quickMethods, method)?.let { viewModel.selectPaymentMethod(it) }
                    ?: viewModel.selectPaymentType(NewPaymentType.SBP)
            }
        }
    }

    // тариф не выбран — открытый лист закрывается
    val plan = info
    // Keyed on the nullness of the plan, not the plan itself, so switching between two plans does
    // not relaunch it.
    LaunchedEffect(open, plan == null) {
        if (open && plan == null) onBack()
    }
    // The early return comes after the effects above, so the onBack effect is still registered
    // when there is no plan.
    if (plan == null) return

    val price = viewModel.priceOf(plan, deviceCount)
    val periodWord = planPeriodWord(plan.id)
    val fresh = currentExpiresAt == null
    // The end date is recomputed only when the plan length or the current expiry changes.
    val until = remember(plan.days, currentExpiresAt) { renewedUntil(plan.days, currentExpiresAt) }

    Spacer(Modifier.height(12.dp))

    // Without an expiry, the date line shows today's UTC date as its start. Otherwise it shows the
    // formatted current expiry, or no sub-label if formatShortDate returns null.
    Receipt(
        listOf(
            devicesLine(deviceCount, currentDevices, fresh),
            ReceiptLine("Списывается сейчас", "за $periodWord", "${price} ₽"),
            ReceiptLine(
                "Подписка до",
                if (fresh) "с ${LocalDate.now(ZoneOffset.UTC).format(RECEIPT_DATE)}"
                else formatShortDate(currentExpiresAt)?.let { "сейчас до $it" },
                until,
                ReceiptTone.SAME_UP
            )
        )
    )

    (methodNotice ?: quickWaitNotice)?.let { msg ->
        Spacer(Modifier.height(12.dp))
        // Only one notice is shown, and methodNotice wins over quickWaitNotice.
        SheetNotice(msg)
    }

    // сохранённая карта считается выбранной, только пока она есть среди
    // доступных для быстрой оплаты
    val choice = if (useNewMethod) LaneChoice.New(selectedPaymentType)
        else selectedPaymentMethod?.takeIf { m -> quickMethods.any { it.id == m.id } }?.let { LaneChoice.Saved(it.id) }
    // A saved card that has dropped out of quickMethods gives a null choice, so nothing is shown
    // as selected.
    val caption = payCaptionOf(choice, quickMethods)
    val offered = NewPaymentType.offered
    // Setting touched stops the default effect from overriding the user. A saved choice whose id
    // is not among the quick methods is ignored.
    val onChoice: (LaneChoice) -> Unit = { sel ->
        touched = true
        when (sel) {
            is LaneChoice.Saved -> quickMethods.firstOrNull { it.id == sel.id }?.let { viewModel.selectPaymentMethod(it) }
            is LaneChoice.New -> viewModel.selectPaymentType(sel.type)
        }
    }

    MethodChoice(
        quickMethods,
        method?.id,
        choice,
        defaulted,
        onChoice,
        offered
    )

    Spacer(Modifier.height(12.dp))
    // The button is disabled while the sheet is closing or a payment is busy. A payment type is
    // passed only for the new-method path.
    ConfirmPayButton(
        "ОПЛАТИТЬ",
        price,
        if (useNewMethod) selectedPaymentType else null,
        open && !payBusy,
        payBusy,
        caption,
        {
            // Shared failure handler. Errors already shown inside the sheet are not reported
            // again, and only a PaymentFailure can carry the lingers flag. An unknown outcome is
            // reported separately, even when no message was shown.
            val onError: (Throwable) -> Unit = { e ->
                val f = e as? PaymentFailure
                // ошибку, уже показанную в самом листе, повторно не выводим
                // An error with no readable reason shows no phrase.
                if (f == null || !f.shownInSheet) {
                    paymentErrorText(e)?.let { onPaymentError(MoneyWord(it, f != null && f.lingers)) }
                }
                if (f?.outcomeUnknown == true) onOutcomeUnknown()
            }
            // A null m means the new-method path. The saved card is used only when useNewMethod is
            // off.
            val m = if (useNewMethod) null else selectedPaymentMethod
            if (m != null) {
                // The card is checked again against the quick methods at tap time, because the
                // list can change after it was selected.
                if (quickMethods.any { it.id == m.id }) viewModel.quickPay { r ->
                    r.onSuccess { onPaymentSuccess() }
                    r.exceptionOrNull()?.let(onError)
                }
                else {
                    // выбранной карты больше нет среди доступных: переключаемся
                    // на СБП и сообщаем об этом
                    viewModel.selectPaymentType(NewPaymentType.SBP)
                    onPaymentError(MoneyWord(CARD_NOT_SHOWN))
                }
            } else viewModel.createPayment { r ->
                r.onSuccess { url -> if (url != "PAID") onOpenUrl(url) else onPaymentSuccess() }
                r.exceptionOrNull()?.let(onError)
            }
        }
    )

    // checkPayment gets three callbacks: success, an ordinary error and an error marked to linger.
    if (showCheckPayment) {
        Spacer(Modifier.height(8.dp))
        TextButton(
            onClick = {
                viewModel.checkPayment(
                    { onPaymentSuccess() },
                    { msg -> onPaymentError(MoneyWord(msg)) },
                    { msg -> onPaymentError(MoneyWord(msg, true)) }
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !paymentInProgress
        ) {
            // The button is disabled and its text dimmed to 0.4 alpha while a payment is in
            // progress.
            Text(
                "Проверить оплату",
                color = if (paymentInProgress) brand.copy(alpha = 0.4f) else brand,
                fontSize = 14.sp, fontWeight = FontWeight.Medium
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    OfferNote(onShowLicense, onShowPrivacy)
}

/**
 * Строка «Устройства» свода: новое число устройств и сравнение с
 * текущим, если оно известно.
 */
private fun devicesLine(count: Int, current: Int?, fresh: Boolean): ReceiptLine = when {
    // A new subscription always uses the UP tone. For example, a current count of 3 and a new
    // count of 5 give "сейчас 3" and 5 with UP, while a new count of 2 gives PLAIN.
    fresh -> ReceiptLine("Устройства", "новая подписка", "$count", ReceiptTone.UP)
    current == null -> ReceiptLine("Устройства", null, "$count")
    current == count -> ReceiptLine("Устройства", "как сейчас", "$count")
    else -> ReceiptLine("Устройства", "сейчас $current", "$count", if (count > current) ReceiptTone.UP else ReceiptTone.PLAIN)
}

/**
 * Дата окончания после оплаты: `days` прибавляются к текущему сроку,
 * если он ещё не истёк, иначе к сегодняшней дате (UTC).
 */
private fun renewedUntil(days: Int, currentExpiresAt: String?): String {
    val today = LocalDate.now(ZoneOffset.UTC)
    // An expiry that is missing or fails to parse yields null, so counting starts from today.
    val base = currentExpiresAt?.let { parseFlexibleDate(it) }?.atZone(ZoneOffset.UTC)?.toLocalDate()
    // Only an expiry strictly after today extends the term. For example, with days = 30 and an
    // expiry ten days away, the result is that expiry plus 30 days; an expiry today or in the past
    // gives today plus 30.
    val start = if (base != null && base.isAfter(today)) base else today
    return start.plusDays(days.toLong()).format(RECEIPT_DATE)
}
