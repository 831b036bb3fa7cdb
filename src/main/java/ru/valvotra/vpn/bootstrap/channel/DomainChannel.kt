package ru.valvotra.vpn.bootstrap.channel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapTuning

/**
 * Канал по списку доменов (уровень 0 по умолчанию). Хосты из [domains] (и, при [appendAnchor],
 * основной хост в конце) гоняются через [HostRace]; с первого успешного хоста берётся манифест.
 * Ответ проверяется переданным [accept].
 */
class DomainChannel(
    private val client: OkHttpClient,
    private val domains: List<String>,
    private val accept: (ByteArray) -> Boolean,
    override val level: Int = 0,
    override val id: String = "domain",
    private val appendAnchor: Boolean = true,
) : ManifestChannel {

    override suspend fun fetch(): ByteArray? = withContext(Dispatchers.IO) {
        val hosts = buildOrderedHosts()
        HostRace.firstSuccess(
            entries = hosts,
            isFallback = { it == BootstrapTuning.PRIMARY_HOST },
            perProbeTimeoutMs = BootstrapTuning.PER_CHANNEL_TIMEOUT_MS,
            accept = accept,
        ) { host ->
            val url = "https://$host${BootstrapTuning.MANIFEST_PATH}"
            HttpEnvelopeFetcher.get(client, url, null, BootstrapTuning.PER_CHANNEL_TIMEOUT_MS)
        }
    }

    /**
     * Порядок хостов: сначала непустые [domains] (обрезанные), затем — если включён [appendAnchor] —
     * основной хост. Дубликаты схлопываются с сохранением порядка.
     */
    private fun buildOrderedHosts(): List<String> = buildSet {
        // Blank entries are skipped before trimming. The set keeps the first occurrence, so a
        // duplicate later in the list is dropped and the earlier position stands.
        domains.filter { it.isNotBlank() }.forEach { add(it.trim()) }
        // If the primary host already appears in domains, it stays at that earlier position rather
        // than moving to the end.
        if (appendAnchor) add(BootstrapTuning.PRIMARY_HOST)
    }.toList()
}
