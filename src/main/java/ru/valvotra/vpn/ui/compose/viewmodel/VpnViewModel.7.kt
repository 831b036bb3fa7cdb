package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.bootstrap.BootstrapTuning
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.NetworkPresence
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.offline.LastConcreteServerPolicy
import ru.valvotra.vpn.offline.ServerSnapshotStore

class VpnViewModel(
    private val application: Application,
    private val vpnRepository: VpnRepository,
    private val bootstrapCoordinator: BootstrapCoordinator,
    private val serverSnapshotStore: ServerSnapshotStore,
) : ViewModel() {

    private val vpnState: StateFlow<VpnState> = vpnRepository.vpnState

    private val _routingMode = MutableStateFlow("global")

    private val _perAppApps = MutableStateFlow<List<AppInfo>>(emptyList())

    // Сигнал о ручном переключении per-app маршрута.
    private val perAppToggleFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private var perAppApplyJob: Job? = null
    private var bypassDirty: Boolean = false

    private val _appState = MutableStateFlow(AppUiState())

    private val _recentServers = MutableStateFlow(MmkvManager.getRecentServerCodes())

    // Приложения, маршрут которых нельзя переключить вручную.
    @Volatile
    private var perAppHardCore: Set<String> = emptySet()

    fun setAppRouting(packageName: String, throughVpn: Boolean) {
        // Hard-core приложения вручную не переключаются.
        if (packageName in perAppHardCore) return
        // Пересчитываем bypass-набор с учётом переключения и сохраняем его.
        val updated = PerAppRoutingPolicy.applyToggle(currentBypassSet(), packageName, throughVpn, perAppHardCore)
        // The copy into a LinkedHashSet keeps the order of the updated set when it is stored.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", LinkedHashSet(updated))
        // Любое ручное переключение включает bypass-режим.
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        // Вне режима global включаем per-app прокси.
        if (_routingMode.value != "global") {
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
        }
        bypassDirty = true

        // The UI list is updated at once, without waiting for the apply.
        val items = _perAppApps.value.map {
            if (it.packageName == packageName) it.copy(throughVpn = throughVpn) else it
        }
        _perAppApps.value = items
        // tryEmit never suspends; with a one-slot buffer that drops the oldest, rapid toggles
        // collapse into a single pending signal.
        perAppToggleFlow.tryEmit(Unit)
    }

    /**
     * Применяет изменённые per-app настройки. Если туннель запущен,
     * репозиторий применяет их к нему; на время применения выставляется
     * флаг переподключения.
     */
    fun applyPerAppAndRestartIfRunning() {
        // The dirty flag is cleared before launching, so repeated calls with no new toggle do
        // nothing, and a toggle made during an apply marks the settings dirty again.
        if (!bypassDirty) return
        bypassDirty = false
        // Only the latest apply job may run; an earlier one still in progress is cancelled.
        perAppApplyJob?.cancel()
        perAppApplyJob = viewModelScope.launch {
            vpnRepository.applySeamlessIfRunning(
                {
                    _appState.update { it.copy(isReconnecting = true) }
                },
                {
                    _appState.update { it.copy(isReconnecting = false) }
                }
            )
        }
    }

    private fun loadServers() {
        viewModelScope.launch {
            // Пока список пуст, сразу показываем офлайн-список.
            if (BootstrapTuning.ENABLE_MULTICHANNEL && _appState.value.servers.isEmpty()) {
                publishOfflineServers()
            }

            // Ожидание живого списка серверов ограничено 15 с.
            val liveServers = startRequestBoundingOnlyTheWait(
                15000L,
                { vpnRepository.fetchServerList() },
                { bootstrapCoordinator.fetchLiveServersDirect() }
            )
            val result = liveServers.await()

            if (result != null) {
                val persistedCode = LastConcreteServerPolicy.pinToPersist(
                    result.mode,
                    result.pinnedServer
                )
                // The selected code is written only when it differs from the stored one.
                if (MmkvManager.getSelectedServerCode() != persistedCode) {
                    MmkvManager.setSelectedServerCode(persistedCode)
                }
                persistServerMode(result.mode)
                MmkvManager.encodeSettings("pref_server_current", result.currentServer)
                // Only the pinned modes keep a selected code; in every other mode it is reset to
                // null.
                _appState.update {
                    it.copy(
                        servers = result.servers,
                        serverMode = result.mode,
                        serverSelectorEnabled = true,
                        isOfflineMode = false,
                        selectedServerCode = when (result.mode) {
                            "pinned",
                            "admin_pinned" -> result.pinnedServer
                            else -> null
                        }
                    )
                }
            } else {
                // Таймаут (15 с) или нет ответа — показываем последний известный
                // список серверов.
                if (BootstrapTuning.ENABLE_MULTICHANNEL) {
                    publishOfflineServers()
                }
            }
        }
    }

    private fun loadServersFromManifest(): List<ServerInfo>? = try {
        // The current note is used first, and the baked note is the fallback.
        val manifest = bootstrapCoordinator.currentNote() ?: bootstrapCoordinator.bakedNote
        val entries = manifest?.servers ?: emptyList()
        // An empty manifest returns null, just as a failure does.
        if (entries.isNotEmpty()) OfflineServerListPolicy.manifestServersToUi(entries) else null
    } catch (e: Exception) {
        Log.w("VpnViewModel", "loadServersFromManifest failed", e)
        null
    }

    private suspend fun loadOfflineServerList() {
        if (!BootstrapTuning.ENABLE_MULTICHANNEL) return
        publishOfflineServers()
    }

    private suspend fun publishOfflineServers() {
        val snapshot = serverSnapshotStore.snapshot.value
        // The snapshot list comes first, and the manifest is used only when that list is empty.
        var list = OfflineServerListPolicy.resolveOfflineServers(snapshot?.servers, null)
        if (list.isEmpty()) {
            list = loadServersFromManifest() ?: emptyList()
        }
        // When both sources are empty the state is left as it was, so an existing list stays
        // visible.
        if (list.isEmpty()) return
        val persistedMode = MmkvManager.getSelectedServerCode()
        val mode = LastConcreteServerPolicy.offlineServerMode(persistedMode, persistedServerMode())
        val code = LastConcreteServerPolicy.offlineSelectedCode(snapshot, persistedMode)
        _appState.update {
            it.copy(
                servers = list,
                serverSelectorEnabled = false,
                isOfflineMode = true,
                selectedServerCode = code,
                serverMode = mode,
            )
        }
    }

    private fun persistSelectorFlag(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_server_selector_enabled", enabled)
    }

    private fun persistedSelectorFlag(): Boolean {
        return MmkvManager.decodeSettingsBool("pref_server_selector_enabled", false)
    }

    private fun persistServerMode(mode: String) {
        MmkvManager.encodeSettings("pref_server_mode", mode)
    }

    private fun persistedServerMode(): String? {
        return MmkvManager.decodeSettingsString("pref_server_mode")
    }

    fun selectServer(code: String?) {
        _appState.update {
            it.copy(
                selectedServerCode = code,
                serverMode = if (code == null) "auto" else "pinned",
                isReconnecting = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING
            )
        }
        MmkvManager.setSelectedServerCode(code)
        // The last concrete server is recorded only when the code is in the current list.
        code?.let { c ->
            _appState.value.servers.firstOrNull { it.code == c }?.let { info ->
                serverSnapshotStore.recordLastConcrete(LastConcreteServerPolicy.fromManualPick(info))
            }
        }

        val uuid = _appState.value.connectionUuid
        val state = vpnState.value
        // The switch needs a known connection UUID and an active tunnel.
        if (uuid != null && (state == VpnState.CONNECTED || state == VpnState.CONNECTING)) {
            viewModelScope.launch {
                try {
                    vpnRepository.switchServer(uuid, code)
                } finally {
                    _appState.update { it.copy(isReconnecting = false) }
                }
            }
            return
        }
        _appState.update { it.copy(isReconnecting = false) }
    }

    fun applyServerSelection(code: String?) {
        code?.let {
            val recent = ServerPickerLogic.pushRecent(_recentServers.value, it)
            _recentServers.value = recent
            MmkvManager.setRecentServerCodes(recent)
        }
        // The state is read before selectServer, so toggleVpn is called only when the tunnel was
        // neither connected nor connecting.
        val wasConnected = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING
        selectServer(code)
        if (!wasConnected) {
            toggleVpn(_appState.value.connectionUuid)
        }
    }

    fun refreshServers() {
        if (_appState.value.isReconnecting) return
        // The offline fallback disables the selector, so after it a refresh does not reload.
        if (_appState.value.serverSelectorEnabled) {
            loadServers()
        }
    }

    private fun networkPresence(): NetworkPresence {
        val connectivityManager = application
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives NONE.
        val network = connectivityManager.activeNetwork ?: return NetworkPresence.NONE
        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return NetworkPresence.NONE
        return NetworkPresence.of(
            true,
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        )
    }
}
