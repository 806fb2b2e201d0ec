package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val server = StubServer()

    @After fun stop() { server.close(); applyHosts(Prefs(RuntimeEnvironment.getApplication())) }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun newerReleaseIsFoundDownloadedAndHandedToTheInstaller() {
        val apk = ByteArray(70_000) { (it * 7).toByte() }
        server.releases += StubServer.Release("1.7.1", "Fixes the intro.", apk)
        AppUpdater.site = server.base
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val flow = AppUpdateFlow(activity)

        flow.check("1.7.1-beta.2")
        waitFor { flow.release != null }
        assertEquals("1.7.1", flow.release!!.version)
        assertEquals("Fixes the intro.", flow.release!!.notes)

        flow.update()
        waitFor { flow.progress == null }
        assertNull(flow.error)
        assertArrayEquals(apk, File(activity.cacheDir, "updates/garromex-1.7.1.apk").readBytes())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.garromex.app.updates/updates/garromex-1.7.1.apk", install.data.toString())
    }

    @Test
    fun noReleaseIsOfferedWhenTheFeedHasNothingNewer() {
        server.releases += StubServer.Release("1.7.1-beta.1", "", ByteArray(10), prerelease = true)
        AppUpdater.site = server.base
        assertNull(AppUpdater.check("1.7.1-beta.2", betas = true))
    }
}
