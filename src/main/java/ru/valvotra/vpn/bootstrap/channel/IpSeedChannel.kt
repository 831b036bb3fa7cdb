package ru.valvotra.vpn.bootstrap.channel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapTuning
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.bootstrap.StaticDns
import ru.valvotra.vpn.bootstrap.TlsVerifierPolicy

/**
 * Уровень 1 bootstrap-лестницы: IP-seed — получение артефакта по зашитым
 * seed-парам без живого DNS: [StaticDns] резолвит host seed'а в его IP.
 * Seed'ы опрашиваются параллельно через [HostRace].
 */
class IpSeedChannel(
    private val client: OkHttpClient,
    private val seeds: List<IpSeedPair> = BootstrapTuning.IP_SEEDS,
    private val accept: (ByteArray) -> Boolean,
    override val level: Int = 1,
    override val id: String = "ip-seed",
) : ManifestChannel {

    override suspend fun fetch(): ByteArray? = withContext(Dispatchers.IO) {
        // isFallback is left at its default, so every seed is a main entry and the first accepted
        // response wins.
        HostRace.firstSuccess(
            entries = seeds,
            perProbeTimeoutMs = BootstrapTuning.PER_CHANNEL_TIMEOUT_MS,
            accept = accept,
        ) { seed ->
            try {
                // The 2500 ms limit here is also enforced by the race's per-probe timeout, which
                // covers the whole call.
                HttpEnvelopeFetcher.get(
                    seedClient(seed),
                    seedUrl(seed),
                    null,
                    BootstrapTuning.PER_CHANNEL_TIMEOUT_MS,
                )
            } catch (ce: CancellationException) {
                // This lets the race's cancellation of losing seeds stop their requests.
                throw ce
            } catch (t: Exception) {
                // Неудачный seed → пропуск, не фатал.
                Log.w(TAG, "seed ${seed.host} unusable: ${t.message}")
                // Returning null counts as an empty outcome, and the other seeds keep racing.
                null
            }
        }
    }

    /**
     * Клиент для seed'а: DNS через [StaticDns], стандартная проверка имени
     * хоста, редиректы выключены.
     */
    internal fun seedClient(pair: IpSeedPair): OkHttpClient =
        client.newBuilder()
            .dns(StaticDns.forSeed(pair))
            .hostnameVerifier(TlsVerifierPolicy.standard)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /** URL манифеста на host'е seed'а. */
    internal fun seedUrl(pair: IpSeedPair): String = "https://${pair.host}${BootstrapTuning.MANIFEST_PATH}"

    private companion object {
        const val TAG = "IpSeedChannel"
    }
}
