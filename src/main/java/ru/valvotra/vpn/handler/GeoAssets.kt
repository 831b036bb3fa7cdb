package ru.valvotra.vpn.handler

import android.app.Service
import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.util.Utils

/**
 * The geo files the core reads from the user asset folder: copied from the assets in the background,
 * with core starts waiting for the copy.
 */
object GeoAssets {
    private val GEO_FILES = listOf("geosite.dat", "geoip.dat")

    /**
     * Name of the stamp file in the user asset folder. [copyAgain] deletes it along with the geo
     * files.
     */
    const val STAMP = "geo.version"

    /**
     * How long a start waits for the copy before it is refused.
     */
    const val WAIT_MS = 8_000L

    /**
     * The gate the copy opens once it is done.
     */
    private val gate = GeoGate()

    /**
     * Copies the assets on a thread of its own.
     */
    fun copyInBackground(context: Context, assets: AssetManager) =
        gate.start { SettingsManager.initAssets(context, assets) }
    fun isReady() = gate.isReady()

    /**
     * Runs [start] once the copy is done; if it isn't done within [WAIT_MS], logs that and runs [start] anyway.
     */
    fun afterCopy(service: Service, start: () -> Unit) =
        gate.afterCopy(WAIT_MS, start) {
            // This is the timeout branch of the gate; the start still runs after the warning.
            Log.w(AppConfig.TAG, "geo files not ready in $WAIT_MS ms: the start of ${service.javaClass.simpleName} goes back to its door")
            start()
        }

    /**
     * The files to copy: all of [names] when the stamp differs from [version], else only the missing ones.
     */
    fun toCopy(names: List<String>, stamp: String?, version: String, exists: (String) -> Boolean): List<String> =
        if (stamp == version) names.filterNot(exists) else names

    /**
     * Whether a start error says that a geo file could not be read.
     */
    fun unreadable(error: String?): Boolean {
        // Both a geo file name and a known read failure must appear, so an unrelated "EOF" does
        // not trigger a recopy.
        if (error == null || !GEO_FILE.containsMatchIn(error)) return false
        return BROKEN.any { error.contains(it) }
    }

    /**
     * Starts the core; if a geo file is unreadable, copies the files again once per process and,
     * unless a stop came in between, starts again.
     */
    fun startOrHeal(start: () -> Unit, recopy: () -> Unit, stopMark: () -> Long = CoreLane::stopMark, once: AtomicBoolean = recopied) {
        // The mark is read before the start, so a stop during the start or the recopy cancels the
        // second start.
        val deployed = stopMark()
        try {
            start()
        } catch (e: Exception) {
            if (!unreadable(e.message)) throw e
            // Only the first unreadable-file error in the process leads to a recopy; later ones
            // are rethrown.
            if (!once.compareAndSet(false, true)) throw e
            Log.w(AppConfig.TAG, "geo file unreadable at the core's start: copied again, the start once more", e)
            // The recopy runs before the stop check, so the files are replaced even when the
            // second start is skipped.
            recopy()
            if (stopMark() != deployed) throw e
            start()
        }
    }

    private val recopied = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Deletes the stamp and the geo files, then copies the assets again.
     */
    fun copyAgain(context: Context, assets: AssetManager) {
        val dir = Utils.userAssetPath(context)
        File(dir, STAMP).delete()
        GEO_FILES.forEach { File(dir, it).delete() }
        SettingsManager.initAssets(context, assets)
    }

    /**
     * \b keeps names such as "mygeoip.dat" from matching.
     */
    private val GEO_FILE = Regex("""\b(?:geosite|geoip)\.dat\b""")

    private val BROKEN = listOf(
        "EOF",
        "failed to open",
        "invalid body length",
        "varint overflow",
        "error unmarshal",
    )
}
