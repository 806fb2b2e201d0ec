/*
 * Runs CoverArtSync.fetchOne against a StubServer that serves RetroAchievements box art for one
 * ROM. The ROM is matched by its MD5. The test walks through the statuses in order: no key,
 * fetched, already cached, replaced, and kept when the art is gone. The SharedRaBoxArt site and
 * media globals are pointed at the stub, and the values saved at construction are restored after
 * each test.
 */
package com.garromex.app

import com.garromex.stubs.StubServer
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverArtSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()

    /**
     * These are read when the instance is built, before the test changes them, so stop() can
     * restore them.
     */
    private val site = SharedRaBoxArt.site
    private val media = SharedRaBoxArt.media

    @After fun stop() {
        SharedRaBoxArt.site = site
        SharedRaBoxArt.media = media
        server.close()
    }

    @Test
    fun raBoxArtBecomesTheCoverThenStaysCached() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val rom = tmp.newFile("quest.gba").apply { writeBytes(ByteArray(0x400) { (it * 7).toByte() }) }
        // The lowercase hex MD5 of the ROM's bytes is what the stub game below is registered
        // under.
        val md5 = MessageDigest.getInstance("MD5").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        val art = ByteArray(300) { it.toByte() }
        server.games += StubServer.Game(7011, "Quest", 12, "", md5, "", art)
        server.raWebKey = "web-key"
        SharedRaBoxArt.site = server.base
        SharedRaBoxArt.media = server.base
        val dest = File(tmp.root, "quest.gba.png")
        val pass = CoverArtSync.ScreenScraperPass(null)
        fun fetch(replace: Boolean) = CoverArtSync.fetchOne(rom, dest, prefs, replace, pass, tmp.root, "Quest")

        // With no account and no key nothing is asked.
        assertEquals(CoverArtSync.Status.NO_API_KEY, fetch(false))
        prefs.raWebApiKey = "web-key"
        assertEquals(CoverArtSync.Status.FETCHED, fetch(false))
        assertArrayEquals(art, dest.readBytes())
        assertEquals("retroachievements", prefs.romCoverSource(rom))
        // With replace false, the existing file is left as it is. With replace true, it is
        // downloaded again and the call returns REPLACED.
        assertEquals(CoverArtSync.Status.ALREADY_CACHED, fetch(false))
        assertEquals(CoverArtSync.Status.REPLACED, fetch(true))
        // When the art can no longer be had, the cover on disk is kept.
        server.games.clear()
        // The stub now lists no games. A replace finds no art and reports KEPT, and the earlier
        // bytes stay on disk.
        assertEquals(CoverArtSync.Status.KEPT, fetch(true))
        assertArrayEquals(art, dest.readBytes())
    }
}
