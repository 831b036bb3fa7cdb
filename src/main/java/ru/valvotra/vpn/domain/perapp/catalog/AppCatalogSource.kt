/*
 * Finds the installed packages that have a launcher activity, except this app, and builds catalog
 * entries for them. `enumerateInstalled` gives a cheap package→version-code map, which
 * `CatalogDiff` can compare with a cached snapshot. `buildEntry` then reads each package again for
 * its version, label and icon. It writes the icon into `store` as a WebP file named by `IconKey`
 * from the package and version code. Lookup failures skip a package or yield null fields instead
 * of throwing.
 */
package ru.valvotra.vpn.domain.perapp.catalog

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.ByteArrayOutputStream

/**
 * Реальный источник данных каталога: читает установленные launcher-приложения через
 * [PackageManager] и растеризует иконки. Видны только запускаемые (есть launcher-Activity) пакеты,
 * без самого приложения. Иконка растеризуется локально в WebP и лежит в [store].
 */
class AppCatalogSource(
    context: Context,
    private val selfPackage: String,
    private val store: CatalogStore,
) : CatalogSource {

    private val pm: PackageManager = context.packageManager

    /**
     * Map order follows the `queryIntentActivities` result. A package is left out if its
     * `PackageInfo` cannot be read. If the query itself throws, the result is an empty map.
     */
    override fun enumerateInstalled(): Map<String, Long> {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launchable = runCatching {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(probe, 0)
        }.getOrDefault(emptyList())

        val out = LinkedHashMap<String, Long>(launchable.size)
        for (ri in launchable) {
            val pkg = ri.activityInfo?.packageName ?: continue
            if (pkg == selfPackage) continue
            if (pkg in out) continue // у пакета может быть несколько launcher-Activity; защищаемся от дублей
            // `getPackageInfo` throws for a package that is no longer installed; `versionCodeOf`
            // turns that into null, and `continue` drops the package.
            out[pkg] = versionCodeOf(pkg) ?: continue
        }
        return out
    }

    /**
     * Returns null for this app or for an unreadable package. The icon file is written to the
     * store before the entry is returned, and `iconRef` is null if rasterizing failed.
     */
    override fun buildEntry(pkg: String): CatalogEntry? {
        if (pkg == selfPackage) return null
        val vc = versionCodeOf(pkg) ?: return null
        val label = loadLabel(pkg)
        val iconName = rasterizeIcon(pkg, vc)
        return CatalogEntry(pkg = pkg, label = label, versionCode = vc, iconRef = iconName)
    }

    private fun versionCodeOf(pkg: String): Long? = runCatching {
        val pi = pm.getPackageInfo(pkg, 0)
        // `longVersionCode` exists from API 28. Older releases only expose the int `versionCode`,
        // widened here to Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }.getOrNull()

    private fun loadLabel(pkg: String): String = runCatching {
        val info = pm.getApplicationInfo(pkg, 0)
        pm.getApplicationLabel(info).toString()
    }.getOrDefault(pkg) // фоллбек — имя пакета, не падаем

    /**
     * The file name includes `vc`, so a new app version gets a new icon file. The old file is not
     * deleted here.
     */
    private fun rasterizeIcon(pkg: String, vc: Long): String? {
        val drawable = runCatching { pm.getApplicationIcon(pkg) }.getOrNull() ?: return null
        val bytes = runCatching { drawable.toWebPBytes() }.getOrNull() ?: return null
        val name = IconKey.fileName(pkg, vc)
        store.writeIcon(name, bytes)
        return name
    }

    /** Drawable → WebP (lossy). Размер — intrinsic; если он не задан, берётся [ICON_PX]px. */
    private fun Drawable.toWebPBytes(): ByteArray? {
        // An existing bitmap is reused as is. Any other drawable is drawn into a new ARGB_8888
        // bitmap.
        val bitmap: Bitmap = if (this is BitmapDrawable && bitmap != null) {
            bitmap
        } else {
            // A non-positive intrinsic size falls back to the constant, so an intrinsic width of
            // -1 gives a 96 px wide bitmap.
            val w = intrinsicWidth.takeIf { it > 0 } ?: ICON_PX
            val h = intrinsicHeight.takeIf { it > 0 } ?: ICON_PX
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                val canvas = Canvas(bmp)
                setBounds(0, 0, canvas.width, canvas.height)
                draw(canvas)
            }
        }
        val out = ByteArrayOutputStream()
        // `WEBP_LOSSY` is only available from API 30, so older releases use the deprecated `WEBP`
        // format.
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        // A failed `compress` returns null, which makes `rasterizeIcon` return a null icon name.
        return if (bitmap.compress(format, WEBP_QUALITY, out)) out.toByteArray() else null
    }

    private companion object {
        const val ICON_PX = 96
        const val WEBP_QUALITY = 90
    }
}
