/*
 * Defines the app's Compose typography: Inter and JetBrains Mono families downloaded through the
 * Google Play services font provider, a Material 3 Typography that sets every style in Inter, and
 * a suspend helper that warms both families up front. The provider and the GoogleFont names feed
 * the FontFamily values, which the Typography and the preload helper then share, so a weight added
 * to a family is fetched by preloadAppFonts without further changes.
 */
package ru.valvotra.vpn.ui.compose.theme

import android.util.Log

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import ru.valvotra.vpn.R

/**
 * Downloadable-font provider backed by Google Play services; the certificates array lets the
 * platform check the provider package's signature before fonts are fetched, so this resource must
 * stay in sync with the authority and package given here.
 */
val provider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

val InterGoogleFont = GoogleFont(name = "Inter")
val JetBrainsMonoGoogleFont = GoogleFont(name = "JetBrains Mono")

/**
 * Each entry is a separate downloadable font for one weight, so a weight must be listed here
 * before a TextStyle can get a true face for it rather than one matched from the nearest listed
 * weight.
 */
val InterFont = FontFamily(
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.Light),
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.Normal),
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.Medium),
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.SemiBold),
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.Bold),
    Font(googleFont = InterGoogleFont, fontProvider = provider, weight = FontWeight.ExtraBold),
)

/**
 * Lists four weights with no Light or SemiBold, so text using this family at those weights gets a
 * face matched from the listed ones.
 */
val jetBrainsMonoFont = FontFamily(
    Font(
        googleFont = JetBrainsMonoGoogleFont,
        fontProvider = provider,
        weight = FontWeight.Normal,
    ),
    Font(
        googleFont = JetBrainsMonoGoogleFont,
        fontProvider = provider,
        weight = FontWeight.Medium,
    ),
    Font(
        googleFont = JetBrainsMonoGoogleFont,
        fontProvider = provider,
        weight = FontWeight.Bold,
    ),
    Font(
        googleFont = JetBrainsMonoGoogleFont,
        fontProvider = provider,
        weight = FontWeight.ExtraBold,
    ),
)

/**
 * Every style given here uses InterFont. Material 3 styles not passed (displayMedium,
 * displaySmall, headlineSmall) keep the library defaults, not Inter.
 */
val valvotraTypography =
    Typography(
        displayLarge =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Light,
                fontSize = 48.sp,
                letterSpacing = (-0.5).sp,
            ),
        headlineLarge =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Light,
                fontSize = 28.sp,
                letterSpacing = (-0.3).sp,
            ),
        headlineMedium =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                letterSpacing = (-0.3).sp,
            ),
        titleLarge =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                letterSpacing = 0.sp,
            ),
        titleMedium =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                letterSpacing = 0.15.sp,
            ),
        titleSmall =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                letterSpacing = 0.1.sp,
            ),
        bodyLarge =
            TextStyle(
                fontFamily = InterFont,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.15.sp,
            ),
        bodyMedium =
            TextStyle(
                fontFamily = InterFont,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.25.sp,
            ),
        bodySmall =
            TextStyle(
                fontFamily = InterFont,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.4.sp,
            ),
        labelLarge =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                letterSpacing = 1.5.sp,
            ),
        labelMedium =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                letterSpacing = 1.5.sp,
            ),
        labelSmall =
            TextStyle(
                fontFamily = InterFont,
                fontWeight = FontWeight.Bold,
                fontSize = 10.sp,
                letterSpacing = 2.sp,
            ),
    )

/**
 * Preloads the app's font families (Inter/JetBrains Mono) through the given resolver.
 * Cancellation is rethrown; any other failure is only logged.
 */
suspend fun preloadAppFonts(resolver: FontFamily.Resolver) {
    // Families are preloaded one after another, and each has its own try, so a failed Inter fetch
    // still lets JetBrains Mono be attempted.
    listOf(InterFont, jetBrainsMonoFont).forEach { family ->
        try {
            // Suspends until every weight of the family is resolved, which is what lets later
            // first frames render without a fallback-font swap.
            resolver.preload(family)
        } catch (ce: CancellationException) {
            // CancellationException is itself an Exception, so without this branch the catch below
            // would swallow coroutine cancellation and the loop would keep preloading after its
            // scope was cancelled.
            throw ce
        } catch (e: Exception) {
            Log.w("AppFonts", "font preload failed", e)
        }
    }
}
