/*
 * Supplies the last-resort manifest envelope from a raw resource bundled with the app, so it works
 * with no network.
 */
package ru.valvotra.vpn.bootstrap.channel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.valvotra.vpn.R

/** Последний резерв — envelope, зашитый в raw-ресурс приложения. */
class BakedInChannel(
    private val context: Context,
    override val level: Int = 3,
) : ManifestChannel {
    override val id: String = "baked"
    override val isNetwork: Boolean = false

    /**
     * Reads the whole resource on the IO dispatcher. A read failure or an empty resource gives
     * null, so callers treat this channel as having nothing.
     */
    override suspend fun fetch(): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            context.resources.openRawResource(R.raw.baked_manifest_envelope).use { it.readBytes() }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
