/*
 * Builds the renewal sheet body from the state flows of PlansViewModel, and recomposes it when any
 * of those flows changes. The sheet shows a device stepper, a highlighted card for the plan with
 * id "year", a row with every other plan, and a pay bar. Every card price is recomputed from the
 * current device count through the view model's helpers. A tap on a card only calls selectPlan;
 * the amount to pay comes from the selectedPlan flow. While the sheet is shown, plan-loading retry
 * is started if startRetry is set, and stopped when the sheet leaves composition.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.components.DeviceStepper
import ru.valvotra.vpn.ui.compose.components.HeroTariffCard
import ru.valvotra.vpn.ui.compose.components.MicroTariffCard
import ru.valvotra.vpn.ui.compose.subscription.PAY_BAR_TEXT_INSET
import ru.valvotra.vpn.ui.compose.subscription.PayBar
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

/**
 * Содержимое листа продления: выбор числа устройств, hero-тариф «year»,
 * остальные тарифы в ряд и PayBar с кнопкой повтора загрузки цен.
 */
@Composable
fun RenewSheetContent(
    viewModel: PlansViewModel,
    startRetry: Boolean,
    onProceedToConfirm: () -> Unit,
) {
    val plans by viewModel.plans.collectAsState()
    val selectedId by viewModel.selectedPlanId.collectAsState()
    val deviceCount by viewModel.deviceCount.collectAsState()
    val devicesMax by viewModel.devicesMax.collectAsState()
    val selectedPlan by viewModel.selectedPlan.collectAsState()
    val isLoading by viewModel.isPlansLoading.collectAsState()
    // Минимально допустимое число устройств.
    val minDevices by viewModel.minDevices.collectAsState()

    // Повтор загрузки тарифов работает, пока лист на экране.
    DisposableEffect(startRetry) {
        // The effect is keyed on startRetry. If the flag changes, onDispose calls stopPlansRetry
        // first and then the effect runs again. stopPlansRetry is called on disposal even when
        // startRetry was false.
        if (startRetry) viewModel.startPlansRetry()
        onDispose { viewModel.stopPlansRetry() }
    }

    // Only the first plan with id "year" becomes the hero, but filterNot takes every "year" entry
    // out of the compact row. If no such plan exists, the hero card is skipped while both spacers
    // around it stay.
    val yearPlan = plans.firstOrNull { it.id == "year" }
    val compactPlans = plans.filterNot { it.id == "year" }
    // finalPrice is null while no plan is selected. That null decides both the pay bar's label and
    // whether it is enabled.
    val finalPrice = selectedPlan?.let { viewModel.priceOf(plan = it, devices = deviceCount) }

    DeviceStepper(
        count = deviceCount,
        onCountChange = { viewModel.setDevices(it) },
        min = minDevices,
        max = devicesMax,
        startPadding = PAY_BAR_TEXT_INSET,
    )

    Spacer(Modifier.height(22.dp))

    if (yearPlan != null) {
        // The hero card is the only one that also gets a per-month figure. That figure is derived
        // from the plan's days and the current device count.
        HeroTariffCard(
            price = viewModel.calcPrice(yearPlan.basePrice, deviceCount),
            monthlyPrice = viewModel.perMonth(yearPlan.basePrice, yearPlan.days, deviceCount),
            discountPercent = yearPlan.discountPercent,
            discountedPrice = viewModel.discountedPriceOf(yearPlan, deviceCount),
            isSelected = selectedId == "year",
            onClick = { viewModel.selectPlan("year") },
            modifier = Modifier.testTag("subscription_hero"),
        )
    }

    Spacer(Modifier.height(12.dp))

    Row(
        modifier = Modifier
            .testTag("subscription_trio")
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each card has weight 1f, so the cards split the row equally after the 8dp gaps. For
        // example, three plans each get a third of the width minus 16dp.
        for (plan in compactPlans) {
            MicroTariffCard(
                label = plan.label,
                price = viewModel.calcPrice(plan.basePrice, deviceCount),
                discountPercent = plan.discountPercent,
                discountedPrice = viewModel.discountedPriceOf(plan, deviceCount),
                isSelected = selectedId == plan.id,
                onClick = { viewModel.selectPlan(plan.id) },
                modifier = Modifier.weight(1f),
            )
        }
    }

    Spacer(Modifier.height(12.dp))

    // The secondary text stays visible in both states. Its retryPlansNow click is disabled and
    // dimmed while isLoading is true, so a retry cannot be fired again mid-load.
    PayBar(
        label = if (finalPrice != null) "К ОПЛАТЕ" else "ЦЕНЫ НЕ ЗАГРУЗИЛИСЬ",
        amountRub = finalPrice,
        enabled = finalPrice != null,
        actionLabel = "ОПЛАТИТЬ",
        false,
        false,
        onPay = onProceedToConfirm,
        secondary = {
            Text(
                text = if (isLoading) "ЗАГРУЖАЕМ…" else "ПОВТОРИТЬ",
                modifier = Modifier.clickable(enabled = !isLoading) { viewModel.retryPlansNow() },
                color = if (isLoading) Color.White.copy(alpha = 0.5f) else brand,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                textDecoration = if (isLoading) null else TextDecoration.Underline,
            )
        },
    )
}

/**
 * An infinite end offset makes the gradient resolve to the bottom-right corner of whatever area it
 * is drawn in. This gives a diagonal from top-left, whatever the size.
 */
private val PayButtonGradient = Brush.linearGradient(
    colors = listOf(Color(0xFF00D68F), Color(0xFF00B577)),
    start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
)
