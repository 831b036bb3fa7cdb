/*
 * Stores the catalog manifest as a UTF-8 JSON file and the icons as separate byte files under the
 * app's files directory. Each write first goes to a `.tmp` sibling and is then renamed over the
 * target. If the rename fails, the target is written directly. Every file operation swallows its
 * exceptions: reads return null or an empty set, and writes silently do nothing.
 */
package ru.valvotra.vpn.domain.perapp.catalog

import android.content.Context
import java.io.File

/**
 * Хранилище каталога: `filesDir/app_catalog/catalog.json` + `icons/`. Запись — tmp→rename; ошибки
 * файловых операций гасятся, чтение в этом случае возвращает фоллбек.
 */
class AppCatalogStore(context: Context) : CatalogStore {

    // ensureDirs — best-effort: исключение гасится, последующие файловые вызовы вернут фоллбек.
    private fun ensureDirs() {
        // Only the write paths call this. Reads rely on `isFile` and null `listFiles` results to
        // handle missing directories.
        runCatching {
            if (!baseDir.exists()) baseDir.mkdirs()
            if (!iconsDir.exists()) iconsDir.mkdirs()
        }
    }

    private val baseDir: File = File(context.filesDir, DIR_CATALOG)
    private val iconsDir: File = File(baseDir, DIR_ICONS)
    private val manifestFile: File = File(baseDir, FILE_MANIFEST)

    /**
     * Returns null both when no manifest exists yet and when reading fails.
     */
    override fun readManifest(): String? = runCatching {
        if (manifestFile.isFile) manifestFile.readText(Charsets.UTF_8) else null
    }.getOrNull()

    override fun writeManifestAtomic(json: String) {
        runCatching {
            ensureDirs()
            val tmp = File(baseDir, "$FILE_MANIFEST.tmp")
            tmp.writeText(json, Charsets.UTF_8)
            if (!tmp.renameTo(manifestFile)) {
                // renameTo может не сработать — фоллбек: прямая запись + удаление tmp.
                manifestFile.writeText(json, Charsets.UTF_8)
                tmp.delete()
            }
        }
    }

    override fun writeIcon(name: String, bytes: ByteArray) {
        runCatching {
            ensureDirs()
            // The temp file sits in the icons directory itself, which is why `listIconNames` has
            // to filter out `.tmp` names.
            val tmp = File(iconsDir, "$name.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(File(iconsDir, name))) {
                File(iconsDir, name).writeBytes(bytes)
                tmp.delete()
            }
        }
    }

    override fun readIcon(name: String): ByteArray? = runCatching {
        val f = File(iconsDir, name)
        if (f.isFile) f.readBytes() else null
    }.getOrNull()

    override fun deleteIcon(name: String) {
        runCatching { File(iconsDir, name).delete() }
    }

    /**
     * `listFiles` returns null for a missing directory, so a store that has never been written
     * lists no icons.
     */
    override fun listIconNames(): Set<String> = runCatching {
        iconsDir.listFiles()?.asSequence()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?.map { it.name }?.toSet()
            ?: emptySet()
    }.getOrDefault(emptySet())

    /** Стереть манифест и иконки. */
    override fun clear() {
        runCatching { manifestFile.delete() }
        // Deletes only the entries of the icons directory. The `app_catalog` and `icons`
        // directories themselves are kept.
        runCatching { iconsDir.listFiles()?.forEach { it.delete() } }
    }

    private companion object {
        const val DIR_CATALOG = "app_catalog"
        const val DIR_ICONS = "icons"
        const val FILE_MANIFEST = "catalog.json"
    }
}
