/*
 * Lists the packages that have a launcher entry and turns them into AppInfo rows with a label, an
 * icon and two membership flags. Both public suspend functions move to Dispatchers.IO and share
 * the same PackageManager query. That query collapses the launcher activities to distinct package
 * names. loadApps then drops the app's own package and loads each label and icon one after
 * another. Icons go through a per-loader cache, so repeated loads on the same instance reuse the
 * converted bitmaps.
 */
package ru.valvotra.vpn.domain.perapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.valvotra.vpn.data.model.AppInfo

/** Enumerates launchable apps with labels and icons off the main thread. */
class AppListLoader(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * A null value counts as missing to getOrPut, so a package whose icon failed to load is tried
     * again on the next call.
     */
    private val iconCache = HashMap<String, ImageBitmap?>()

    /** Distinct package names of installed launchable apps. */
    suspend fun installedLaunchablePackages(): Set<String> = withContext(Dispatchers.IO) {
        // LinkedHashSet keeps the order of the query results while dropping duplicates.
        queryLaunchable().toCollection(LinkedHashSet())
    }

    /** Launchable apps with label, icon and bypass state; self excluded. */
    suspend fun loadApps(
        bypassSet: Set<String>,
        selfPackage: String,
        vpnRequired: Set<String>,
    ): List<AppInfo> = withContext(Dispatchers.IO) {
        // The fourth AppInfo argument is true when the package is absent from bypassSet; the fifth
        // is true when it is present in vpnRequired.
        queryLaunchable()
            .asSequence()
            .filter { it != selfPackage }
            .map { pkg ->
                AppInfo(
                    pkg,
                    loadLabel(pkg),
                    loadIcon(pkg),
                    pkg !in bypassSet,
                    pkg in vpnRequired,
                )
            }
            .toList()
    }

    private fun queryLaunchable(): List<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activities = pm.queryIntentActivities(intent, 0)
        // An app with several launcher activities yields one entry; results without activityInfo
        // are skipped.
        return activities
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
    }

    /**
     * Any throwable, such as a package removed since the query, falls back to the package name as
     * the label.
     */
    private fun loadLabel(pkg: String): String = runCatching {
        val info = pm.getApplicationInfo(pkg, 0)
        pm.getApplicationLabel(info).toString()
    }.getOrDefault(pkg)

    private fun loadIcon(pkg: String): ImageBitmap? = iconCache.getOrPut(pkg) {
        runCatching { pm.getApplicationIcon(pkg).toImageBitmap() }.getOrNull()
    }

    private fun Drawable.toImageBitmap(): ImageBitmap {
        if (this is BitmapDrawable && bitmap != null) return bitmap.asImageBitmap()
        // A drawable that reports a non-positive intrinsic size, such as -1, is rasterized at
        // ICON_PX, giving a 96×96 bitmap.
        val w = intrinsicWidth.takeIf { it > 0 } ?: ICON_PX
        val h = intrinsicHeight.takeIf { it > 0 } ?: ICON_PX
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bmp.asImageBitmap()
    }

    private companion object {
        const val ICON_PX = 96
    }
}
