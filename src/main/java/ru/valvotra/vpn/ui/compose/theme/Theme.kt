/*
 * Wraps content in a Material 3 theme built from one dark colour scheme, ValvotraShapes and
 * valvotraTypography. When running in a real window, it first sets the system bars to transparent
 * with light icons. It then replaces LocalDensity with a copy whose fontScale is 1, so all sp
 * sizes inside ignore the user's font-size setting.
 */
package ru.valvotra.vpn.ui.compose.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat

/**
 * This is the only scheme. The theme has no light or dynamic variant, so the system dark-mode
 * setting does not change it.
 */
private val DarkColorScheme = darkColorScheme(
    primary = brand,
    onPrimary = appBackground,
    primaryContainer = brandDark,
    onPrimaryContainer = textPrimary,
    secondary = textSecondary,
    onSecondary = surfaceDark,
    tertiary = successGreen,
    onTertiary = surfaceDark,
    background = appBackground,
    onBackground = textPrimary,
    surface = surfaceDark,
    onSurface = textPrimary,
    surfaceVariant = surfaceVariantDark,
    onSurfaceVariant = textSecondary,
    surfaceContainer = surfaceVariantDark,
    surfaceContainerLow = surfaceDark,
    surfaceContainerLowest = surfaceContainerDark,
    error = errorRed,
    onError = textPrimary,
    outline = borderMedium,
    outlineVariant = borderSubtle
)

@Composable
fun ValvotraVpnTheme(content: @Composable () -> Unit) {
    // Edge-to-edge: прозрачные системные панели и светлые иконки для тёмной темы.
    val view = LocalView.current
    // The layout preview reports edit mode and may not supply an Activity context, so the window
    // setup is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so these window settings are
        // reapplied each time.
        SideEffect {
            // Precondition: the view's context must itself be an Activity, otherwise this cast
            // throws.
            val window = (view.context as Activity).window
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            // The property exists only from API 29. Without it, the system may draw a contrast
            // scrim behind the transparent navigation bar.
            if (Build.VERSION.SDK_INT >= 29) {
                window.isNavigationBarContrastEnforced = false
            }
            val controller = WindowCompat.getInsetsController(window, view)
            // False selects light icons, which suit the dark background.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }

    // Системный масштаб шрифта игнорируется: fontScale фиксирован на 1.0.
    val baseDensity = LocalDensity.current
    // Keeping the screen density while fixing fontScale means, for example, that NavLabelSize
    // 10.sp always renders as 10 dp.
    CompositionLocalProvider(
        LocalDensity provides Density(baseDensity.density, fontScale = 1f),
    ) {
        MaterialTheme(
            colorScheme = DarkColorScheme,
            shapes = ValvotraShapes,
            typography = valvotraTypography,
            content = content,
        )
    }
}
