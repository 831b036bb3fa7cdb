package ru.valvotra.vpn.ui.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.NetworkPresence
import ru.valvotra.vpn.domain.connection.SubscriptionCheck
import ru.valvotra.vpn.domain.connection.TrafficLine
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.ui.compose.components.PowerFace
import ru.valvotra.vpn.ui.compose.components.powerFaceOf

class VpnViewModel : ViewModel() {

    internal lateinit var vpnRepository: VpnRepository
    internal lateinit var apiRepository: ApiRepository
    private lateinit var drEndpointResolver: DrEndpointResolver

    private lateinit var _appState: MutableStateFlow<AppUiState>

    private lateinit var vpnState: StateFlow<VpnState>

    private lateinit var trafficState: StateFlow<TrafficState>

    private var connectJob: Job? = null
    private var subscriptionCheckJob: Job? = null

    private lateinit var _trafficLine: MutableStateFlow<TrafficLine?>

    /** Подписка кончилась или пропала. */
    private lateinit var _subscriptionOver: MutableStateFlow<TrafficLine?>

    /** «Порядок ответов /me». */
    private lateinit var meOrder: MeOrder

    private lateinit var _vpnEvent: Channel<VpnEvent>

    internal lateinit var _networkErrorTrigger: MutableStateFlow<Int>

    sealed interface VpnEvent {
        data object RequestVpnPermission : VpnEvent
    }

    fun stopVpn() = vpnRepository.stopVpn()

    fun connectAbandoned() {
        vpnRepository.connectAbandoned()
    }

    /** Система не дала разрешение/не поднялась — та же обратная связь, что и при отсутствии сети. */
    fun startRefused() {
        vpnRepository.connectAbandoned()
        // A counter, not a flag: StateFlow does not re-emit an equal value, so every failure must
        // change the number to be noticed.
        _networkErrorTrigger.value += 1
    }

    fun toggleVpn(subscriptionUuid: String?, byButton: Boolean = false) {
        // Cleared before the face check, so even a tap that is ignored below hides the old
        // banners.
        _subscriptionOver.value = null
        // Старая плашка гаснет с первым же касанием.
        _trafficLine.value = null
        (when (powerFaceOf(vpnState.value, vpnRepository.switching.value, vpnRepository.stopping.value, trafficState.value)) {
            PowerFace.SWITCHING,
            PowerFace.STOPPING,
            ->
                // Управление участком недоступно. Состояние изменится само.
                return
            PowerFace.CONNECTING -> {
                // The job is cancelled before stopping, so an unfinished prepareConnect cannot go
                // on to ask for permission afterwards.
                connectJob?.cancel()
                stopVpn()
                return
            }
            PowerFace.ON,
            PowerFace.OFF,
            -> Unit
        })
        connectJob =
            viewModelScope.launch {
                if (vpnState.value == VpnState.CONNECTED) {
                    stopVpn()
                    return@launch
                }
                if (subscriptionUuid == null) {
                    /*
                     * Бесплатный шлюз: запуска нет, есть только память о первом тапе.
                     */
                    if (!byButton) {
                        // A tap from elsewhere always marks the first tap. The button toggles the
                        // mark instead.
                        rememberFirstRunTap()
                    } else if (_appState.value.firstRunTapped) {
                        forgetFirstRunTap()
                    } else {
                        rememberFirstRunTap()
                    }
                    val presence = networkPresence()
                    // Второй тап на офлайне говорит о намерении.
                    if (_appState.value.firstRunTapped &&
                        (presence == NetworkPresence.CAPTIVE_PORTAL || !presence.mayConnect)
                    ) {
                        _networkErrorTrigger.value += 1
                    }
                    return@launch
                }
                // Set before the network check, so the face shows CONNECTING at once;
                // connectAbandoned below undoes it.
                vpnRepository.setConnecting()
                val presence = networkPresence()
                // A captive portal counts as no network even when mayConnect is true.
                if (presence == NetworkPresence.CAPTIVE_PORTAL || !presence.mayConnect) {
                    // Машина движения вернётся в исходное состояние без вызова `VpnService`.
                    vpnRepository.connectAbandoned()
                    _networkErrorTrigger.value += 1
                    return@launch
                }
                val serverCode = MmkvManager.getSelectedServerCode()
                val url = drEndpointResolver.subscriptionUrl(subscriptionUuid, serverCode).toString()
                val prepared = vpnRepository.prepareConnect(subscriptionUuid, serverCode) {
                    apiRepository.fetchSubscription(url)
                }
                if (prepared) {
                    // Permission is asked only after a successful prepare; a refusal comes back
                    // through startRefused.
                    _vpnEvent.send(VpnEvent.RequestVpnPermission)
                } else {
                    _networkErrorTrigger.value += 1
                }
            }
    }

    internal suspend fun subscriptionByMe(): Boolean? =
        try {
            // The sequence number is taken before the request goes out, so it follows the order in
            // which requests started, not the order in which replies arrive.
            val seq = meOrder.start()
            val r = apiRepository.me()
            val verdict = SubscriptionCheck.verdictOf(r)
            when {
                verdict == null -> null

                // `/me` принят.
                writeMe(seq, r) -> verdict

                // Ответ из снимка: текущий `_appState` считать голосом сервера нельзя.
                r.fromSnapshot -> null

                // Свежий ответ не записан — вердикт по текущему состоянию.
                else -> SubscriptionCheck.verdictOf(_appState.value.subscription)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it, instead of being logged and
            // treated as an unreachable /me.
            throw e
        } catch (e: Exception) {
            diagLog("/me not reached: ${e.javaClass.simpleName}")
            null
        }

    /**
     * Повторный вызов во время активной сверки не запускает второй набор запросов.
     */
    internal fun checkSubscriptionInBackground() {
        if (subscriptionCheckJob?.isActive == true) return
        subscriptionCheckJob =
            viewModelScope.launch {
                SubscriptionCheck
                    .afterConnected(
                        { subscriptionByMe() },
                        { vpnRepository.subscriptionEnded() },
                        { vpnRepository.systemKeepsVpn() },
                    ).let { if (it != null) _subscriptionOver.value = it }
            }
    }

    fun getDeviceId(): String = vpnRepository.getDeviceId()

    fun getAppVersion(): String = vpnRepository.getAppVersion()
}
