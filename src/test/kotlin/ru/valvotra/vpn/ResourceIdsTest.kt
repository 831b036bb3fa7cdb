/*
 * Reflects over R's nested classes and checks every static int field against the resource table,
 * so renaming, removing or renumbering a resource without updating R.java fails here.
 */
package ru.valvotra.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The checked-in R.java stays the app's R class: the resource table must carry its fixed ids. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {
    @Test
    fun everyIdOfTheCheckedInRClassNamesItsResource() {
        val resources = ApplicationProvider.getApplicationContext<Application>().resources
        val checked = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.map { field ->
                val id = field.getInt(null)
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
                // Resource entry names may hold dots, which the fields write as underscores: entry
                // Theme.App matches field Theme_App.
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
                id
            }
        }
        // Total fields across all nested classes; adding or removing a resource means changing
        // this count.
        assertEquals(46, checked.size)
    }
}
