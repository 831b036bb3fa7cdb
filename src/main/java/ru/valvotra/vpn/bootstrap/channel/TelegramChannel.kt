package ru.valvotra.vpn.bootstrap.channel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapTuning

// Manifest channel that reads the envelope from the configured Telegram source URL.
// Off by default; when disabled or without a source URL it yields nothing.
class TelegramChannel(
    private val client: OkHttpClient,
    private val sourceUrl: String,
    val enabled: Boolean = false,
    override val level: Int = 2,
) : ManifestChannel {

    override val id = "telegram"

    override suspend fun fetch(): ByteArray? {
        // Disabled or a blank URL returns null before any network call, the same result as a
        // channel that yields nothing.
        if (!enabled || sourceUrl.isBlank()) return null

        // The OkHttp call blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            HttpEnvelopeFetcher.get(client, sourceUrl, null, BootstrapTuning.PER_CHANNEL_TIMEOUT_MS)
        }
    }
}
