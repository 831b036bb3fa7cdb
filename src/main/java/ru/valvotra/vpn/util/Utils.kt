package ru.valvotra.vpn.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import java.net.URLDecoder
import java.net.URLEncoder

object Utils {
    /** A plain IPv4 or IPv6 address, no host name and no port. */
    fun isPureIpAddress(value: String): Boolean = isIpv4(value) || isIpv6(value)

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) && p.toInt() <= 255 }
    }

    private fun isIpv6(value: String): Boolean {
        val v = value.removePrefix("[").removeSuffix("]")
        if (!v.contains(':') || v.count { it == ':' } > 7) return false
        val groups = v.split(':')
        return groups.all { g -> g.length <= 4 && g.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } } &&
            (v.contains("::") || groups.size == 8)
    }

    /** The folder the core reads its geo files from. */
    fun userAssetPath(context: Context?): String {
        val dir = context?.getExternalFilesDir("assets") ?: context?.getDir("assets", 0) ?: return ""
        return dir.absolutePath
    }

    /** The flags for runtime receivers of the app's own broadcasts. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    fun urlEncode(url: String): String =
        try { URLEncoder.encode(url, Charsets.UTF_8.name()).replace("+", "%20") } catch (e: Exception) { url }

    fun urlDecode(url: String): String =
        try { URLDecoder.decode(url, Charsets.UTF_8.name()) } catch (e: Exception) { url }

    /** Base64 of the UTF-8 text, without line breaks. */
    fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** The text of a Base64 string (plain or URL-safe, padded or not); empty when it is not Base64. */
    fun decode(text: String?): String {
        val t = text?.trim()?.replace("\n", "")?.replace("\r", "") ?: return ""
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE or Base64.NO_WRAP)) {
            try {
                return String(Base64.decode(t, flags), Charsets.UTF_8)
            } catch (_: Exception) {
            }
        }
        return ""
    }

    fun openUri(context: Context, uriString: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("Utils", "openUri failed: ${e.javaClass.simpleName}")
        }
    }
}
