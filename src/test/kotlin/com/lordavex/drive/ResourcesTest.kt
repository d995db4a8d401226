/*
 * Checks that the app's string, style, font and xml resources resolve through their R ids under
 * Robolectric, and that a bundled font asset opens.
 */
package com.lordavex.drive

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun appResourcesResolveByTheirHandWrittenIds() {
        assertEquals("AmniDrive", ctx.getString(R.string.app_name))
        // The resource's entry name keeps its dot, while the generated R field uses an underscore
        // in its place.
        assertEquals("Theme.AmniDrive", ctx.resources.getResourceEntryName(R.style.Theme_AmniDrive))
        assertEquals("style", ctx.resources.getResourceTypeName(R.style.Theme_AmniDrive))
        assertNotNull(ctx.resources.getFont(R.font.archivo_bold))
        assertEquals("xml", ctx.resources.getResourceTypeName(R.xml.file_paths))
        ctx.assets.open("fonts/AtkinsonHyperlegible-Bold.ttf").use { assertNotNull(it.read()) }
    }
}
