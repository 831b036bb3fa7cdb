/*
 * Persists shown ids as a comma-separated string in private SharedPreferences. Every call reads
 * and parses the stored string again.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import android.content.Context
import android.content.SharedPreferences

// Stores the last [KEEP] shown ids in SharedPreferences as a comma-separated list.
class PrefsShownEffects(context: Context) : ShownEffects {

    private val prefs = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Entries that do not parse as Long are dropped rather than throwing.
     */
    private fun read(): List<Long> = (prefs.getString(KEY, null) ?: "")
        .split(',').mapNotNull { it.trim().toLongOrNull() }

    override fun contains(id: Long): Boolean = id in read()

    override fun add(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // distinct keeps each id's first occurrence, so an id that is already stored stays at its
        // older position. For example, 70 unique ids leave only the last 64.
        val kept = (read() + ids).distinct().takeLast(KEEP)
        // apply commits the edit in memory and writes it to disk in the background.
        prefs.edit().putString(KEY, kept.joinToString(",")).apply()
    }

    companion object {
        const val NAME = "support_fx"
        const val KEY = "shown"
        const val KEEP = 64
    }
}
