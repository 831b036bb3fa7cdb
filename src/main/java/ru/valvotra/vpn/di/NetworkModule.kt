/*
 * Provides the app's OkHttp clients, Retrofit instances, image loader, road service and endpoint
 * resolver as Hilt singletons. The main client chains DR headers, auth, dynamic base URLs and DR
 * DNS. When the resolver exposes a road gate, the main client also gets road interception, dial
 * events, road DNS and proxy selection. The chat-chunk and money clients are derived from the main
 * one, so they inherit all of that. The bootstrap, plain and download clients start from the bare
 * timeouts. Each client passes through pointAtBackend.
 */
package ru.valvotra.vpn.di

import android.annotation.SuppressLint
import android.content.Context
import android.net.Network
import android.provider.Settings
import android.util.Log
import coil.ImageLoader
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.bootstrap.BootstrapTuning
import ru.valvotra.vpn.data.api.MoneyApi
import ru.valvotra.vpn.data.api.ValvotraApi
import ru.valvotra.vpn.data.auth.AuthInterceptor
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.dr.DrModeHeaderInterceptor
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.domain.dr.DrResolvingDns
import ru.valvotra.vpn.domain.dr.DynamicBaseUrlInterceptor
import ru.valvotra.vpn.net.road.AndroidNetworkKeys
import ru.valvotra.vpn.net.road.MmkvRoadMemoryStore
import ru.valvotra.vpn.net.road.PingRoadProber
import ru.valvotra.vpn.net.road.RoadBookSource
import ru.valvotra.vpn.net.road.RoadDials
import ru.valvotra.vpn.net.road.RoadDns
import ru.valvotra.vpn.net.road.RoadIdentityInterceptor
import ru.valvotra.vpn.net.road.RoadInterceptor
import ru.valvotra.vpn.net.road.RoadMemory
import ru.valvotra.vpn.net.road.RoadNetworkWatcher
import ru.valvotra.vpn.net.road.RoadProxySelector
import ru.valvotra.vpn.net.road.RoadService
import ru.valvotra.vpn.net.road.SendStateListener
import ru.valvotra.vpn.net.road.TacticsPolicy

/**
 * The HTTP clients, the road service and the endpoint resolver.
 *
 * Every client is built here (the rest of the app derives its clients from these with
 * `newBuilder()`), and each gets [pointAtBackend] last, so the one setting [BACKEND_PROPERTY]
 * sends every request of the app to a stand-in.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * System property naming a stand-in backend, e.g. `http://127.0.0.1:8080`. When set, every
     * request of every client goes there over its scheme, host and port, whatever host or IP
     * address it names; the named authority travels in the `Host` header. Unset: the code's own
     * hosts.
     */
    const val BACKEND_PROPERTY = "valvotra.backend"

    private const val TAG = "NetworkModule"
    /**
     * Timeouts are in seconds: 15 s to connect and 30 s for each read or write. Downloads read for
     * up to 60 s, and chat-chunk writes get up to 120 s.
     */
    private const val CONNECT_TIMEOUT_S = 15L
    private const val IO_TIMEOUT_S = 30L
    private const val DOWNLOAD_READ_TIMEOUT_S = 60L
    private const val CHUNK_WRITE_TIMEOUT_S = 120L

    /** Adds the redirect to the stand-in of [BACKEND_PROPERTY], if set; call it last. */
    fun pointAtBackend(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Application interceptors run in the order they were added, so being added last lets the
        // redirect see the URL after every earlier interceptor has rewritten it. Without the
        // property the builder comes back untouched.
        val base = backend() ?: return builder
        return builder.addInterceptor(BackendRedirect(base))
    }

    /**
     * The property is read anew on each call, and a value that does not parse as an HTTP(S) URL
     * counts as unset. Clients that are already built do not change if the property is set later.
     */
    private fun backend(): HttpUrl? = System.getProperty(BACKEND_PROPERTY)?.toHttpUrlOrNull()

    private class BackendRedirect(private val base: HttpUrl) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val url = original.url
            // The port is kept in the Host value only when it differs from the scheme's default.
            // For example, host h over https on port 443 gives "h", and on port 8443 gives
            // "h:8443".
            val authority = if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
            // Only the scheme, host and port are replaced; the path, the query and the other
            // headers travel unchanged.
            val moved = original.newBuilder()
                .url(url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                .header("Host", authority)
                .build()
            // Callers keep seeing the request they sent.
            return chain.proceed(moved).newBuilder().request(original).build()
        }
    }

    private fun baseBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(IO_TIMEOUT_S, TimeUnit.SECONDS)
        .writeTimeout(IO_TIMEOUT_S, TimeUnit.SECONDS)

    /**
     * Unknown keys are ignored, so extra server fields do not fail decoding. Both Retrofit
     * converters share this instance.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    @Provides
    @Singleton
    fun provideOkHttpClient(
        @ApplicationContext context: Context,
        authInterceptor: AuthInterceptor,
        drEndpointResolver: DrEndpointResolver,
        drModeHeaderState: DrModeHeaderState,
    ): OkHttpClient {
        // Application interceptors run in this order: DR mode header, auth, dynamic base URL, then
        // the road interceptor when a gate exists, and finally the backend redirect.
        val builder = baseBuilder()
            .addInterceptor(DrModeHeaderInterceptor(drModeHeaderState, drEndpointResolver))
            .addInterceptor(authInterceptor)
            .addInterceptor(DynamicBaseUrlInterceptor(drEndpointResolver))
            .dns(DrResolvingDns(drEndpointResolver))
        // Without a road gate the client keeps plain DrResolvingDns and the default proxy
        // selection.
        val gate = drEndpointResolver.roadGate
        if (gate != null) {
            // One SendStateListener is handed both to the road interceptor and to RoadDials, whose
            // event listener factory is installed on this same client.
            val sends = SendStateListener()
            val dials = RoadDials(sends)
            // The dns call in this chain replaces the DrResolvingDns set above. RoadDns gets the
            // gate's current road and a second DrResolvingDns, and the proxy selector's localProxy
            // always returns null.
            builder.addInterceptor(RoadInterceptor(gate, sends = sends, dials = dials))
                .eventListenerFactory(dials.events)
                .dns(RoadDns(gate::currentRoad, DrResolvingDns(drEndpointResolver)))
                .proxySelector(RoadProxySelector(gate::currentRoad, localProxy = { null }))
            // The stand-in of [BACKEND_PROPERTY] speaks plain HTTP on loopback: no certificate to pin.
            if (backend() == null) builder.addNetworkInterceptor(RoadIdentityInterceptor(gate, BootstrapTuning.MANIFEST_PATH))
        }
        return pointAtBackend(builder).build()
    }

    /**
     * The bootstrap and plain clients carry only the base timeouts and the redirect, so their
     * requests skip auth, DR and road handling.
     */
    @Provides
    @Singleton
    @Named("bootstrap")
    fun provideBootstrapOkHttpClient(@ApplicationContext context: Context): OkHttpClient =
        pointAtBackend(baseBuilder()).build()

    @Provides
    @Singleton
    @Named("plain")
    fun providePlainOkHttpClient(@ApplicationContext context: Context): OkHttpClient =
        pointAtBackend(baseBuilder()).build()

    /**
     * Only the read timeout changes, to 60 s; connects keep 15 s and writes keep 30 s.
     */
    @Provides
    @Singleton
    @Named("download")
    fun provideDownloadOkHttpClient(@ApplicationContext context: Context): OkHttpClient =
        pointAtBackend(baseBuilder().readTimeout(DOWNLOAD_READ_TIMEOUT_S, TimeUnit.SECONDS)).build()

    /**
     * This client is built from the main client, so it keeps all its interceptors, DNS and
     * redirect. As with OkHttp's newBuilder, it also shares the main client's connection pool.
     */
    @Provides
    @Singleton
    @Named("chatChunks")
    fun provideChatChunkOkHttpClient(okHttpClient: OkHttpClient): OkHttpClient =
        okHttpClient.newBuilder().writeTimeout(CHUNK_WRITE_TIMEOUT_S, TimeUnit.SECONDS).build()

    /** The main client without OkHttp's silent repeat of a call after a connection failure. */
    @Provides
    @Singleton
    @Named("money")
    fun provideMoneyOkHttpClient(okHttpClient: OkHttpClient): OkHttpClient =
        okHttpClient.newBuilder().retryOnConnectionFailure(false).build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, json: Json): Retrofit = retrofit(okHttpClient, json)

    /**
     * The money Retrofit uses the no-retry client, so MoneyApi calls are not repeated after a
     * connection failure, while ValvotraApi calls may be.
     */
    @Provides
    @Singleton
    @Named("money")
    fun provideMoneyRetrofit(@Named("money") okHttpClient: OkHttpClient, json: Json): Retrofit =
        retrofit(okHttpClient, json)

    /**
     * The base URL is fixed to DEFAULT_PRIMARY_BASE when the instance is built.
     */
    private fun retrofit(client: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(DrEndpointResolver.DEFAULT_PRIMARY_BASE)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides
    @Singleton
    fun provideValvotraApi(retrofit: Retrofit): ValvotraApi = retrofit.create(ValvotraApi::class.java)

    @Provides
    @Singleton
    fun provideMoneyApi(@Named("money") retrofit: Retrofit): MoneyApi = retrofit.create(MoneyApi::class.java)

    /**
     * Images are fetched through the main client, so they go through the same interceptors, DNS
     * and road handling as API calls.
     */
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context, okHttpClient: OkHttpClient): ImageLoader =
        ImageLoader.Builder(context).okHttpClient(okHttpClient).build()

    @SuppressLint("HardwareIds")
    @Provides
    @Singleton
    fun provideRoadService(
        @ApplicationContext context: Context,
        bootstrapCoordinator: BootstrapCoordinator,
    ): RoadService {
        // ANDROID_ID becomes an empty string when the system returns null, and the device bucket
        // is derived from that string.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // The book and the tactics read the coordinator's current note on every use, and no note
        // gives TacticsPolicy.DEFAULT. The prober gets its own base client, so probes skip the DR
        // and road interceptors of the main client. The SupervisorJob keeps one failing coroutine
        // from cancelling the others in the scope.
        val roads = RoadService(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            book = RoadBookSource(bootstrapCoordinator::currentNote) { bootstrapCoordinator.bakedNote },
            prober = PingRoadProber(pointAtBackend(baseBuilder()).build()),
            memory = RoadMemory(MmkvRoadMemoryStore(), System::currentTimeMillis),
            network = AndroidNetworkKeys(context)::current,
            tactics = { bootstrapCoordinator.currentNote()?.tactics ?: TacticsPolicy.DEFAULT },
            deviceBucket = TacticsPolicy.deviceBucket(deviceId),
            onError = { message, error -> Log.w(TAG, message, error) },
        )
        // The watcher is registered once, when the singleton is created, before any caller gets
        // the service.
        RoadNetworkWatcher.register(context, roads)
        return roads
    }

    /**
     * roadService.get() runs while the resolver is being constructed, so the road service and its
     * bootstrap coordinator are built at that moment.
     */
    @Provides
    @Singleton
    fun provideDrEndpointResolver(
        bootstrapCoordinator: BootstrapCoordinator,
        roadService: Lazy<RoadService>,
    ): DrEndpointResolver = DrEndpointResolver(
        controlPlanes = bootstrapCoordinator::currentControlPlanes,
        roads = roadService.get(),
    )

    /** A client whose sockets and lookups go over [network] only (for probing that network). */
    fun directClient(network: Network): OkHttpClient = pointAtBackend(
        baseBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                // Lookups go through the given network only. Each call of directClient builds a
                // new client with its own connection pool rather than reusing a singleton.
                override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
            }),
    ).build()
}
