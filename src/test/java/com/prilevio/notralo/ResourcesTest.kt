/*
 * Checks under Robolectric that the app name string and the logo drawable resolve through the
 * generated R ids, so the ids code refers to match the checked-in resources.
 */
package com.prilevio.notralo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun checkedInIdsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Notralo", context.getString(R.string.app_name))
        assertEquals("notralo_logo", context.resources.getResourceEntryName(R.drawable.notralo_logo))
        assertNotNull(context.getDrawable(R.drawable.notralo_logo))
    }
}
