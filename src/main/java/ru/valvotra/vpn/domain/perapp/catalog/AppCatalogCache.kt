package ru.valvotra.vpn.domain.perapp.catalog

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Source-agnostic, reusable cache core. Revalidation completes (including the disk write) before
 * `revalidate()` returns; [snapshot] only ever receives a fully built snapshot.
 *
 * Construction does no I/O ([loadFromDiskIfNeeded] or [revalidate] must be called explicitly).
 * Package data comes only from the injected [source].
 */
class AppCatalogCache(
    private val source: CatalogSource,
    private val store: CatalogStore,
    private val scope: CoroutineScope,
) {
    private companion object {
        const val TAG = "AppCatalogCache"
    }

    /**
     * Mutex is not reentrant, so *Locked helpers must never take it again.
     */
    private val mutex = Mutex()
    private val _snapshot = MutableStateFlow(CatalogSnapshot.EMPTY)
    val snapshot: StateFlow<CatalogSnapshot> = _snapshot.asStateFlow()

    /**
     * Loads the last good manifest from disk (warm-start). A decode failure is a cache miss (not a
     * crash): the stored data is cleared and the catalog is rebuilt from [source].
     */
    suspend fun loadFromDiskIfNeeded() {
        mutex.withLock {
            // A read error is handled like a missing manifest.
            val raw = runCatching { store.readManifest() }.getOrNull()
            if (raw == null) {
                // No on-disk manifest to warm-start from. Nothing is published here, so the catalog
                // stays as it is until revalidate() populates it.
                return
            }
            val decoded = CatalogCodec.decode(raw)
            if (decoded != null) {
                _snapshot.value = decoded
            } else {
                // A failed clear is ignored; the rebuild still runs and overwrites the manifest.
                runCatching { store.clear() }
                rebuildLocked()
            }
        }
    }

    /**
     * Full revalidation cycle: enumerate → diff → apply removed / added+changed → one publish →
     * prune orphan icons.
     */
    suspend fun revalidate() {
        mutex.withLock {
            // A throwing enumeration becomes an empty map and falls into the guard below.
            val enumerated = runCatching { source.enumerateInstalled() }.getOrElse { emptyMap() }
            // An empty enumeration against a non-empty cache is treated as a transient failure, not
            // as everything having been uninstalled: keep the last-good snapshot and let the next
            // revalidation repair it if the emptiness was genuine.
            val currentBefore = _snapshot.value
            if (enumerated.isEmpty() && currentBefore.entries.isNotEmpty()) {
                return@withLock
            }
            var current = currentBefore
            val diff = CatalogDiff.diff(current, enumerated)

            if (diff.added.isEmpty() && diff.removed.isEmpty() && diff.versionChanged.isEmpty()
                && current.entries.isEmpty() && enumerated.isEmpty()) {
                // Empty enumeration against an empty cache: nothing to reduce or persist.
                return@withLock
            }

            // Removals are applied before upserts; added and version-changed packages share the
            // same upsert path.
            for (pkg in diff.removed) {
                current = CatalogReducer.applyRemoved(current, pkg)
            }
            for (pkg in diff.added + diff.versionChanged) {
                // A package whose entry cannot be built is skipped, so it stays absent or keeps
                // its old entry.
                val entry = runCatching { source.buildEntry(pkg) }.getOrNull() ?: continue
                current = CatalogReducer.applyUpserted(current, entry)
            }
            // Change is detected by reference: the write happens only when a reducer call produced
            // a new instance, or when the cache still holds the empty seed.
            if (current !== currentBefore || currentBefore.entries.isEmpty()) {
                // Changed → persist+publish. Unchanged but still on the empty seed (the first full
                // enumeration) → still persist+publish so the fresh scan is cached for warm-start.
                persistAndPublishLocked(current)
            }
        }
    }

    /** Fire-and-forget revalidation launched on [scope]. */
    fun revalidateAsync() {
        scope.launch { revalidate() }
    }

    /** Package-change hook: a single-package delta instead of a full scan. */
    suspend fun onPackageChanged(pkg: String, removed: Boolean) {
        mutex.withLock {
            val base = _snapshot.value
            val updated = if (removed) {
                CatalogReducer.applyRemoved(base, pkg)
            } else {
                // A build failure leaves the catalog unchanged and writes nothing.
                val entry = runCatching { source.buildEntry(pkg) }.getOrNull() ?: return@withLock
                CatalogReducer.applyUpserted(base, entry)
            }
            if (updated !== base) persistAndPublishLocked(updated)
        }
    }

    private fun rebuildLocked() {
        // Unlike revalidate(), an empty or failed enumeration here still persists and publishes an
        // empty snapshot.
        val enumerated = runCatching { source.enumerateInstalled() }.getOrElse { emptyMap() }
        var next = CatalogSnapshot.EMPTY
        for (pkg in enumerated.keys) {
            val entry = runCatching { source.buildEntry(pkg) }.getOrNull() ?: continue
            next = CatalogReducer.applyUpserted(next, entry)
        }
        persistAndPublishLocked(next)
    }

    /**
     * Runs with the mutex held; callers must be inside withLock. A failed write is logged but the
     * snapshot is still published in memory.
     */
    private fun persistAndPublishLocked(next: CatalogSnapshot) {
        runCatching { store.writeManifestAtomic(CatalogCodec.encode(next)) }
            .onFailure { Log.e(TAG, "catalog manifest persist FAILED (${next.entries.size} entries)", it) }
        // Prune after the manifest write.
        runCatching { pruneIconsLocked(next) }
        // Only this publish point mutates _snapshot, and it runs under the mutex.
        _snapshot.value = next
    }

    private fun pruneIconsLocked(snapshot: CatalogSnapshot) {
        val keep = snapshot.entries.mapNotNull { it.iconRef }.toSet()
        val onDisk = runCatching { store.listIconNames() }.getOrElse { emptySet() }
        // Deletes only icons that no entry references. If listing fails, the set is empty and
        // nothing is deleted.
        for (orphan in onDisk - keep) {
            runCatching { store.deleteIcon(orphan) }
        }
    }
}
