/*
 * Opens SettingsActivity under Robolectric with the cloudsync marker file written and Cloud.site
 * pointed at a FirebaseStub server. It then checks that the cloud stays shut: Cloud is not
 * available, the endpoints are unconfigured, init leaves no one signed in, CloudSettingsPages
 * offers no home rows and the server holds no objects. The After step resets the site, closes the
 * server and deletes the marker, so later tests start without them.
 */
package com.garromex.app.cloud

import android.os.Looper
import com.garromex.app.AppStorage
import com.garromex.app.AndroidFonts
import com.garromex.app.CloudSettingsPages
import com.garromex.app.SettingsActivity
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.stubs.FirebaseStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudPagesTest {
    private val server = FirebaseStub()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() { Cloud.site = ""; server.close(); File(AppStorage.root(app), "features/cloudsync").delete() }

    @Test
    fun theSettingsOfferNoCloudRowWhileTheGatesStayShut() {
        // The marker is set and the site points at the stand-in: the build's own project
        // configuration (no API key, no bucket) and its signing certificate still keep it shut.
        File(AppStorage.root(app), "features").apply { mkdirs() }.resolve("cloudsync").writeText("")
        Cloud.site = server.base
        FontSource.current = AndroidFonts(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Idles the main looper so that work posted during setup runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(Cloud.available(settings))
        assertFalse(Cloud.endpoints().configured)
        Cloud.init(settings)
        assertFalse(Cloud.status.signedIn)
        val pages = CloudSettingsPages(settings, { com.garromex.app.Prefs(settings) }, { emptyList() }, {}, {})
        assertTrue(pages.homeRows {}.isEmpty())
        assertTrue(server.objectNames("").isEmpty())
    }
}
