package ru.valvotra.vpn.data

import android.content.Context
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import ru.valvotra.vpn.data.auth.AuthInterceptor
import ru.valvotra.vpn.data.auth.DeviceReentry
import ru.valvotra.vpn.data.auth.TokenStore
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.MmkvPaymentTrailStore
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.net.road.MmkvRoadMemoryStore
import ru.valvotra.vpn.net.road.NetworkKey
import ru.valvotra.vpn.net.road.PingRoadProber
import ru.valvotra.vpn.net.road.RoadBook
import ru.valvotra.vpn.net.road.RoadMemory
import ru.valvotra.vpn.net.road.RoadService
import ru.valvotra.vpn.pay.PressKeys
import ru.valvotra.vpn.stub.backend.StandInBackend

/** Memory token store for a second device in one test (the app's own is [ru.valvotra.vpn.data.auth.AuthTokenManager]). */
class MemoryTokens : TokenStore {
    @Volatile private var token: String? = null
    override suspend fun getToken() = token
    override suspend fun saveToken(token: String) { this.token = token }
    override suspend fun clearToken() { token = null }
}

/** The data layer wired as the Hilt graph wires it (NetworkModule, AuthInterceptor, DeviceReentry), against [backend]. */
class StandInGraph(
    val context: Context,
    val backend: StandInBackend,
    val deviceId: String = "device-1",
    val tokens: TokenStore = MemoryTokens(),
    roads: Boolean = false,
) {
    init {
        MMKV.initialize(context)
    }

    /** With [roads], calls go over the road service as in the app (NetworkModule.provideRoadService), on the baked roads. */
    val roadService = if (!roads) null else RoadService(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        book = { RoadBook.from(null, null) },
        prober = PingRoadProber(NetworkModule.pointAtBackend(OkHttpClient.Builder()).build()),
        memory = RoadMemory(MmkvRoadMemoryStore(), System::currentTimeMillis),
        network = { NetworkKey.other("test") },
    )
    val resolver = DrEndpointResolver({ emptyList() }, roads = roadService)
    lateinit var api: ApiRepository
    val reentry = DeviceReentry(tokens) { api.deviceAuthBlocking(deviceId) }
    val client = NetworkModule.provideOkHttpClient(
        context,
        AuthInterceptor(tokens::getToken, resolver, null, reentry::reenter, reentry.lock),
        resolver,
        DrModeHeaderState(),
    )

    init {
        val json = NetworkModule.provideJson()
        api = ApiRepository(
            NetworkModule.provideValvotraApi(NetworkModule.provideRetrofit(client, json)),
            NetworkModule.provideMoneyApi(
                NetworkModule.provideMoneyRetrofit(NetworkModule.provideMoneyOkHttpClient(client), json),
            ),
            PressKeys(MmkvPaymentTrailStore()),
            resolver,
        )
    }

    /** Signs the device in, as the app does before its first call. */
    suspend fun signIn(): String = reentry.tokenOrRegister()!!
}
