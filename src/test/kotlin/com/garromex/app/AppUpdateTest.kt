package com.garromex.app

import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()

    @After fun stop() = server.close()

    @Test
    fun newerReleaseIsFoundAndDownloaded() {
        val apk = ByteArray(70_000) { (it * 7).toByte() }
        server.releases += StubServer.Release("1.7.1", "Fixes the intro.", apk)
        AppUpdater.site = server.base

        val release = AppUpdater.check("1.7.1-beta.2")!!
        assertEquals("Fixes the intro.", release.notes)
        val dest = File(tmp.root, "updates/garromex.apk")
        var last = 0f
        assertTrue(AppUpdater.download(release, dest) { last = it })
        assertArrayEquals(apk, dest.readBytes())
        assertEquals(1f, last)
    }

    @Test
    fun noReleaseIsOfferedWhenTheFeedHasNothingNewer() {
        server.releases += StubServer.Release("1.7.1-beta.1", "", ByteArray(10), prerelease = true)
        AppUpdater.site = server.base
        assertNull(AppUpdater.check("1.7.1-beta.2", betas = true))
    }
}
