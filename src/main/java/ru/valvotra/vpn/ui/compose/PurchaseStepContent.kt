/*
 * Returns a composable lambda that picks the purchase sheet header for the PurchaseStep it is
 * called with. Because the state holders are read inside the lambda, each call sees their current
 * values rather than values captured when PurchaseStepContent ran. Both headers call
 * purchaseGoBack with the same Confirm step that produced them.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.valvotra.vpn.ui.compose.sheets.ConfirmSheetHeader
import ru.valvotra.vpn.ui.compose.subscription.PurchaseOrigin
import ru.valvotra.vpn.ui.compose.subscription.PurchaseStep
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.SlotConfirmHeader
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

// Заголовок шторки покупки в зависимости от текущего подэкрана:
//  1. Confirm с RENEW — заголовок продления подписки из PlansViewModel;
//  2. Confirm с другим источником — заголовок докупки слотов (если открыта докупка);
//  3. остальные шаги — пустой контент.
@Composable
fun PurchaseStepContent(plansViewModel: PlansViewModel, purchaseGoBack: (PurchaseStep) -> Unit, currentExpiresAt: State<String?>, topUpShown: MutableState<SeatsView?>, topUpTarget: State<Int>): @Composable (PurchaseStep) -> Unit = @Composable { currentStep ->
    when (currentStep) {
        is PurchaseStep.Confirm ->
            if (currentStep.origin == PurchaseOrigin.RENEW) {
                // A RENEW confirm uses the plan-based header, given the current expiry date, which
                // may be null.
                ConfirmSheetHeader(
                    viewModel = plansViewModel,
                    currentExpiresAt = currentExpiresAt.value,
                    onBack = { purchaseGoBack(currentStep) }
                )
            } else {
                // When topUpShown is null, nothing is rendered, so a non-RENEW Confirm has no
                // header. Otherwise a SeatsView with limit 3 and a topUpTarget of 5 yields taken =
                // 3 and total = 5.
                topUpShown.value?.let { view ->
                    SlotConfirmHeader(
                        taken = view.limit,
                        total = topUpTarget.value,
                        onBack = { purchaseGoBack(currentStep) }
                    )
                }
            }
        else -> Unit
    }
}
