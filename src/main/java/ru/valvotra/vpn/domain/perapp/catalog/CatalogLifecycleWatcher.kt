package ru.valvotra.vpn.domain.perapp.catalog

import android.content.BroadcastReceiver
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.valvotra.vpn.extension.listenForPackageChangesDetailed

/**
 * Hooks [ProcessLifecycleOwner] start/stop to subscribe to package-change broadcasts only while the
 * app process is in the foreground.
 *
 *  - Registered on start, unregistered on stop (no always-on receiver).
 *  - Each broadcast produces an immediate per-package upsert/remove on the cache.
 *  - Each start loads the cache from disk if needed and then revalidates it.
 */
class CatalogLifecycleWatcher(
    private val appContext: Context,
    private val cache: AppCatalogCache,
    private val scope: CoroutineScope,
) : DefaultLifecycleObserver {

    private var receiver: BroadcastReceiver? = null
    private val registered = AtomicBoolean(false)

    /**
     * Attaches this observer to `ProcessLifecycleOwner`; failures are ignored.
     */
    fun start() {
        runCatching { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }
    }

    override fun onStart(owner: LifecycleOwner) {
        // Ignores a second start without a stop, so only one receiver is ever registered.
        if (!registered.compareAndSet(false, true)) return
        // If registration throws, receiver stays null and onStop only resets the flag.
        receiver = runCatching {
            listenForPackageChangesDetailed(appContext) { pkg, removed ->
                scope.launch {
                    cache.onPackageChanged(pkg, removed)
                }
            }
        }.getOrNull()
        // Runs in one coroutine so revalidation always sees the disk-loaded cache.
        scope.launch {
            cache.loadFromDiskIfNeeded()
            cache.revalidate()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Skips a stop that had no matching start.
        if (!registered.compareAndSet(true, false)) return
        // The field is cleared first so the receiver is unregistered at most once.
        val r = receiver
        receiver = null
        if (r != null) {
            runCatching { appContext.unregisterReceiver(r) }
        }
    }
}
