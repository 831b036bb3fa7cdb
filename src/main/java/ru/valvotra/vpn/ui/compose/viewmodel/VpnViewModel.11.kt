package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import ru.valvotra.vpn.data.model.ActivateCodeResponse
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.updater.SignedCheck
import ru.valvotra.vpn.updater.UpdateCheckReducer
import ru.valvotra.vpn.updater.UpdateOfferReducer

@HiltViewModel
class VpnViewModel @Inject constructor(
    private val vpnRepository: VpnRepository,
    private val apiRepository: ApiRepository,
) : ViewModel() {

    private val _appState = MutableStateFlow(AppUiState())

    private var bestSignedVersionCode = 0

    private var offerSeedLaunched = false

    // Restores a persisted update offer once; 57 is the installed version code.
    private fun seedPersistedUpdateOffer() {
        if (offerSeedLaunched) return
        offerSeedLaunched = true
        when (val decision = UpdateOfferReducer.seed(getUpdateOfferStore().read(), 57)) {
            is UpdateOfferReducer.SeedDecision.Offer -> {
                val offer = decision.offer
                bestSignedVersionCode = offer.foundVersionCode
                _appState.update {
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            isAvailable = true,
                            foundVersionName = offer.versionName,
                            foundVersionCode = offer.foundVersionCode,
                            apkUrl = offer.apkUrl,
                            isRequired = offer.isRequired,
                        ),
                    )
                }
            }
            is UpdateOfferReducer.SeedDecision.Clear -> getUpdateOfferStore().clear()
            is UpdateOfferReducer.SeedDecision.None -> Unit
        }
    }

    private fun persistReconciledOffer(signed: SignedCheck, result: UpdateCheckReducer.SignedReconcileResult) {
        when (val decision = UpdateOfferReducer.persist(signed, result, 57)) {
            is UpdateOfferReducer.PersistDecision.Write -> getUpdateOfferStore().write(decision.offer)
            is UpdateOfferReducer.PersistDecision.Clear -> getUpdateOfferStore().clear()
            is UpdateOfferReducer.PersistDecision.None -> Unit
        }
    }

    fun resetDownloadState() = _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.IDLE)) }

    fun clearUpdateAvailable() = _appState.update { it.copy(updateInfo = it.updateInfo.copy(isAvailable = false)) }

    fun checkBetaUpdate(onResult: (UpdateInfo?) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val deviceId = getDeviceId()
                val body = apiRepository.checkBetaUpdate(deviceId)
                val text = body.use { it.string() }
                val json = Json.parseToJsonElement(text).jsonObject
                val version = json["version"]?.jsonPrimitive?.content ?: ""
                val versionCode = json["version_code"]?.jsonPrimitive?.int ?: 0
                val apkUrl = json["apk_url"]?.jsonPrimitive?.content ?: ""
                val releaseNotes = json["release_notes"]?.jsonPrimitive?.content ?: ""

                // extract apk_sha256 + apk_size; malformed values are ignored
                var sha256 = ""
                var size = 0L
                try {
                    sha256 = json["apk_sha256"]?.jsonPrimitive?.content ?: ""
                } catch (e: Exception) {
                }
                try {
                    size = json["apk_size"]?.jsonPrimitive?.long ?: 0L
                } catch (e: Exception) {
                }

                // cache the expected APK hash and size
                getExpectedApkMeta().writePair(sha256, size)

                if (versionCode > 57) {
                    withContext(Dispatchers.Main) {
                        onResult(
                            UpdateInfo(
                                isAvailable = true,
                                foundVersionName = version,
                                changelog = releaseNotes,
                                apkUrl = apkUrl,
                            ),
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onResult(null)
                    }
                }
            } catch (e: Exception) {
                Log.w("VpnViewModel", "Beta update check failed", e)
                withContext(Dispatchers.Main) { onError() }
            }
        }
    }

    fun triggerBetaCheck() {
        checkBetaUpdate(
            onResult = { info ->
                if (info != null) {
                    _appState.update {
                        it.copy(updateInfo = info)
                    }
                }
            },
            onError = { Log.w("VpnViewModel", "Beta check failed") },
        )
    }

    fun activateShareCode(code: String, onResult: (Result<ActivateCodeResponse>) -> Unit) {
        viewModelScope.launch {
            val result = activateCodeRequest(
                api = apiRepository,
                code = code,
                deviceIdProvider = { vpnRepository.getDeviceId() },
            )
            if (result.isSuccess) {
                // refresh account data after a successful activation
                refreshMe()
            }
            onResult(result)
        }
    }

    companion object

    sealed interface VpnEvent {
        data object RequestVpnPermission : VpnEvent
    }

}
