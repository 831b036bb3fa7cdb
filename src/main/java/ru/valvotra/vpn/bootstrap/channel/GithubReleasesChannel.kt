/*
 * Fetches the manifest envelope from one configured release-asset URL, but only when the channel
 * is enabled.
 */
package ru.valvotra.vpn.bootstrap.channel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapTuning

/** Уровень 2: GitHub Release asset ([enabled] по умолчанию false). */
class GithubReleasesChannel(
    private val client: OkHttpClient,
    private val assetUrl: String,
    val enabled: Boolean = false,
    override val level: Int = 2,
) : ManifestChannel {
    override val id: String = "github"

    override suspend fun fetch(): ByteArray? {
        // A disabled channel or a blank URL returns null at once, without switching dispatcher or
        // opening a connection.
        if (!enabled || assetUrl.isBlank()) return null
        return withContext(Dispatchers.IO) {
            HttpEnvelopeFetcher.get(client, assetUrl, null, BootstrapTuning.PER_CHANNEL_TIMEOUT_MS)
        }
    }
}
