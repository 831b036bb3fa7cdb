/*
 * Keeps the payment screen state in one StateFlow, filled from the API repository at creation and
 * again after each deletion. Each action runs in viewModelScope and swallows exceptions, leaving
 * prior state in place.
 */
package ru.valvotra.vpn.ui.compose.screens

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.repository.ApiRepository

@HiltViewModel
class PaymentViewModel @Inject constructor(
    private val apiRepository: ApiRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PaymentUiState())
    val state: StateFlow<PaymentUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Reloads also show progress; copy keeps the other fields at their last values.
            _state.value = _state.value.copy(loading = true)
            try {
                val methods = apiRepository.paymentMethods().methods
                // Subscription details are optional; a failure here still shows the methods
                val me = try { apiRepository.me() } catch (_: Exception) { null }
                _state.value = _state.value.copy(
                    loading = false,
                    methods = methods,
                    autoRenew = me?.autoRenew ?: _state.value.autoRenew,
                    renewalPrice = me?.renewalPrice,
                    renewalPlan = me?.renewalPlan,
                )
            } catch (_: Exception) {
                // A methods failure only clears loading, so the previous list stays shown.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun deleteMethod(id: Int) {
        viewModelScope.launch {
            try {
                apiRepository.deletePaymentMethod(id)
                // Re-fetches instead of removing locally, so the list matches the server.
                load()
            } catch (_: Exception) {}
        }
    }

    fun toggleAutoRenew(enabled: Boolean) {
        viewModelScope.launch {
            try {
                val resp = apiRepository.toggleAutoRenew(enabled)
                // Stores the flag the server returns, not the requested one.
                _state.value = _state.value.copy(autoRenew = resp.autoRenew)
            } catch (_: Exception) {}
        }
    }
}
