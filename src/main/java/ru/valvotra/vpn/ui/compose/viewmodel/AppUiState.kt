package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.data.model.UserInfo

/**
 * Immutable snapshot of the whole app UI.
 */
data class AppUiState(
    val isLoading: Boolean = true,
    val isAuthenticated: Boolean = false,
    val user: UserInfo? = null,
    val subscription: SubscriptionInfo? = null,
    val connectionUuid: String? = null,
    val paymentMethod: PaymentMethodInfo? = null,
    val autoRenew: Boolean = false,
    val renewalPrice: Int? = null,
    val renewalPlan: String? = null,
    val updateInfo: UpdateInfo = UpdateInfo(),
    val unreadSupport: Int = 0,
    val servers: List<ServerInfo> = emptyList(),
    val selectedServerCode: String? = null,
    val serverSelectorEnabled: Boolean = false,
    val serverMode: String = "auto",
    val isReconnecting: Boolean = false,
    val serversAreOnline: Boolean = false,
    val serversFromOfflinePath: Boolean = false,
    val firstRun: Boolean = false,
    val firstRunTapped: Boolean = false,
    val allServersDeadCard: Boolean = false,
    val currentServer: String? = null,
    val autoSelecting: Boolean = false,
    val trafficText: String = "",
    val uploadRate: String = "",
    val downloadRate: String = "",
    val isInitialized: Boolean = false,
    val hasProfileLoaded: Boolean = false,
    val isOffline: Boolean = false,
    val perAppApplying: Boolean = false,
) {
    /** The part of the state the settings depend on. */
    fun toSettingsUiState() = listOf(serverSelectorEnabled, serverMode, selectedServerCode)
}
