/*
 * Copies the current configuration before setting the locale, so the source context stays
 * untouched; a null locale yields a wrapper with an unchanged configuration.
 */
package ru.valvotra.vpn.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/** A context whose resources speak the given locale. */
object MyContextWrapper {
    fun wrap(context: Context, newLocale: Locale?): ContextWrapper {
        val configuration = Configuration(context.resources.configuration)
        if (newLocale != null) configuration.setLocale(newLocale)
        return ContextWrapper(context.createConfigurationContext(configuration))
    }
}
