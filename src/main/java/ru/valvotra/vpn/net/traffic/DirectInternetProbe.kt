package ru.valvotra.vpn.net.traffic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Whether the internet answers outside the tunnel, through the client [client] gives (none: no). */
class DirectInternetProbe(private val client: () -> OkHttpClient?) {

    suspend fun answers(): Boolean = withContext(Dispatchers.IO) {
        val c = client() ?: return@withContext false
        try {
            c.newCall(Request.Builder().url(CoreTrafficProbe.NEUTRAL_URL).build()).execute().use { it.code == 204 }
        } catch (e: Exception) {
            false
        }
    }
}
