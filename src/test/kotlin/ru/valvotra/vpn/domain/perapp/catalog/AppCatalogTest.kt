/*
 * Tests the app catalog that CatalogModule wires from a package-scan source, a disk store and a
 * cache exposing a snapshot flow. The lifecycle watcher scans on start and applies package
 * broadcasts while started. After stop, broadcasts are ignored and the next start rescans in full.
 * Caches built over the same store show three things: the catalog is read back from disk, an empty
 * scan leaves the last catalog in place, and an unreadable manifest is rebuilt by a scan.
 */
package ru.valvotra.vpn.domain.perapp.catalog

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.di.CatalogModule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppCatalogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pm = shadowOf(app.packageManager)
    /**
     * Unconfined runs launched coroutines on the calling thread up to their first suspension.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun install(pkg: String, versionCode: Long, launcher: Boolean = true) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "App $pkg" }
        })
        // A package without a launcher activity is installed but must not reach the catalog.
        if (!launcher) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun broadcast(action: String, pkg: String, replacing: Boolean = false) {
        // The package name travels as a "package:" data URI; EXTRA_REPLACING marks a removal that
        // is part of an update.
        app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))
        // Idling the main looper delivers the broadcast to the watcher's receivers before the test
        // checks rows.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every cache gets a new store over the same app files, so a second cache sees what the first
     * wrote.
     */
    private fun newCache(): AppCatalogCache {
        val store = CatalogModule.provideCatalogStore(app)
        return CatalogModule.provideAppCatalogCache(CatalogModule.provideCatalogSource(app, store), store, scope)
    }

    /**
     * One row per entry as "pkg@versionCode:label", kept in snapshot order so the asserts also
     * check order.
     */
    private fun AppCatalogCache.rows() = snapshot.value.entries.map { "${it.pkg}@${it.versionCode}:${it.label}" }

    @Test
    fun catalogIsBuiltCachedAndFollowsPackageChanges() {
        install("com.example.maps", 3)
        install("com.example.service", 1, launcher = false)
        val cache = newCache()
        val watcher = CatalogModule.provideCatalogLifecycleWatcher(app, cache, scope)
        val owner = ProcessLifecycleOwner.get()

        watcher.onStart(owner)
        // Only launchable apps, and never the app itself (its own manifest has launcher activities).
        assertEquals(listOf("com.example.maps@3:App com.example.maps"), cache.rows())

        install("com.example.bank", 7)
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.bank")
        install("com.example.maps", 4)
        // An update arrives as a replacing removal followed by a replace. Maps stays in first
        // place with version 4 rather than being dropped and appended.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps", replacing = true)
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.maps")
        assertEquals(listOf("com.example.maps@4:App com.example.maps", "com.example.bank@7:App com.example.bank"), cache.rows())

        pm.deletePackage("com.example.bank")
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.bank")
        assertEquals(listOf("com.example.maps@4:App com.example.maps"), cache.rows())

        // In the background nothing listens; the next start catches up by a full scan.
        watcher.onStop(owner)
        install("com.example.taxi", 2)
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.taxi")
        // Still one row: taxi was not added.
        assertEquals(1, cache.rows().size)

        // A cold start reads the catalog back from disk before any scan.
        val cold = newCache()
        runBlocking { cold.loadFromDiskIfNeeded() }
        assertEquals(listOf("com.example.maps@4:App com.example.maps"), cold.rows())

        watcher.onStart(owner)
        // The watcher is bound to the first cache, whose rescan on start picks up taxi after maps.
        assertEquals(listOf("com.example.maps@4:App com.example.maps", "com.example.taxi@2:App com.example.taxi"), cache.rows())
    }

    @Test
    fun anEmptyScanKeepsTheLastCatalogAndAnUnreadableOneIsRebuilt() {
        install("com.example.maps", 3)
        val cache = newCache()
        // The first revalidate puts maps@3 into the catalog.
        runBlocking { cache.revalidate() }
        // A scan that finds nothing is taken as a failed query, not as every app gone.
        pm.deletePackage("com.example.maps")
        runBlocking { cache.revalidate() }
        assertEquals(listOf("com.example.maps@3:App com.example.maps"), cache.rows())

        // Overwrites the stored manifest with text that is not valid JSON.
        CatalogModule.provideCatalogStore(app).writeManifestAtomic("{not json")
        install("com.example.bank", 7)
        val cold = newCache()
        runBlocking { cold.loadFromDiskIfNeeded() }
        // The cold cache discards the unreadable manifest and scans. Maps was deleted above, so
        // only bank remains.
        assertEquals(listOf("com.example.bank@7:App com.example.bank"), cold.rows())
    }
}
