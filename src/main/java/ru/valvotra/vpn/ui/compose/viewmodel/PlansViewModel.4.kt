package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PlansResponse
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.ui.compose.utils.isDiscountAlive

class PlansViewModel(
    val apiRepository: ApiRepository
) : ViewModel() {
    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    /**
     * Separates "loaded, and the list is empty" from "never loaded". On a failed request it stays
     * false and the previous list is kept.
     */
    private val _paymentMethodsKnown = MutableStateFlow(false)

    // Plans follow the PLAN_LAYOUT order; a layout entry without a priced plan is skipped.
    private fun mapPlans(response: PlansResponse): List<PlanDisplayInfo> {
        val fetchedPlans = response.plans ?: return emptyList()
        val nowMillis = System.currentTimeMillis()

        return PLAN_LAYOUT.mapNotNull { spec ->
            val discountedPlan = fetchedPlans.find { it.id == spec.id || it.plan == spec.id }
                ?: return@mapNotNull null
            // The rouble price wins over the generic price.
            val basePrice = discountedPlan.priceRub ?: discountedPlan.price
            if (basePrice == null) {
                return@mapNotNull null
            }
            val shouldApplyDiscount = discountedPlan.discountValidUntil.isDiscountAlive(nowMillis)
            // An expired discount shows as 0 percent with no discounted price, so only the base
            // price is displayed.
            val effectiveDiscountPercent = if (shouldApplyDiscount) discountedPlan.discountPercent else 0
            val effectiveDiscountedPrice = if (shouldApplyDiscount) discountedPlan.discountedPrice else null

            PlanDisplayInfo(
                id = spec.id,
                title = spec.label,
                days = spec.days,
                priceRub = basePrice,
                discountPercent = effectiveDiscountPercent,
                discountedPrice = effectiveDiscountedPrice
            )
        }
    }

    fun loadPaymentMethods() {
        viewModelScope.launch {
            try {
                val activeMethods = apiRepository.paymentMethods().methods.filter { it.isActive }
                _paymentMethods.value = activeMethods
                _paymentMethodsKnown.value = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("PlansViewModel", "Failed to load payment methods", error)
            }
        }
    }
}
