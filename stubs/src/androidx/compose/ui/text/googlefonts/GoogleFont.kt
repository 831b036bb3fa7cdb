// Stand-in for androidx.compose.ui:ui-text-google-fonts (not served by the Maven registry here).
// Only what theme/Type.kt calls: GoogleFont, GoogleFont.Provider and Font(googleFont, fontProvider, weight).
// It asks the downloadable-font provider through androidx.core's FontsContractCompat; where the
// provider is absent (JVM tests) the load fails and Compose falls back to the family's default.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * An empty name is accepted here, unlike the library's GoogleFont, which rejects it with
 * IllegalArgumentException.
 */
class GoogleFont(val name: String, val bestEffort: Boolean = true) {
    /**
     * Only the array-resource form of the certificates is taken here; the library's Provider also
     * has a constructor that takes them as a list of byte-array lists.
     */
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        val certificates: Int,
    )
}

fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): androidx.compose.ui.text.font.Font = GoogleFontImpl(googleFont, fontProvider, weight, style)

private class GoogleFontImpl(
    val googleFont: GoogleFont,
    val provider: GoogleFont.Provider,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(FontLoadingStrategy.Async, GoogleFontLoader, FontVariation.Settings()) {
    fun request() = FontRequest(
        provider.providerAuthority,
        provider.providerPackage,
        "name=${googleFont.name}&weight=${weight.weight}&italic=${if (style == FontStyle.Italic) 1 else 0}" +
            "&besteffort=${googleFont.bestEffort}",
        provider.certificates,
    )
}

private object GoogleFontLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        error("GoogleFont only loads asynchronously")

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? {
        val request = (font as GoogleFontImpl).request()
        return suspendCancellableCoroutine { cont ->
            FontsContractCompat.requestFont(
                context, request,
                object : FontsContractCompat.FontRequestCallback() {
                    override fun onTypefaceRetrieved(typeface: Typeface) = cont.resume(typeface)
                    override fun onTypefaceRequestFailed(reason: Int) =
                        cont.resumeWithException(IllegalStateException("font request failed: $reason"))
                },
                Handler(Looper.getMainLooper()),
            )
        }
    }
}
