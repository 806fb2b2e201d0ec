/*
 * Fetches box art through GameMedia from a StubServer that knows one game by CRC32 and one
 * account. The first fetch must report FETCHED and store the art under the media root, where
 * GameMedia.existing finds it byte for byte. A second fetch for the same ROM must report CACHED
 * and leave the server's request record as it was.
 */
package com.garromex.app

import com.garromex.stubs.StubServer
import java.util.zip.CRC32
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
class GameMediaTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()

    @After fun stop() { server.close(); applyHosts(Prefs(RuntimeEnvironment.getApplication())) }

    @Test
    fun boxArtIsScrapedByHashThenReused() {
        val rom = tmp.newFile("quest.gba").apply { writeBytes(ByteArray(0x400) { (it * 3).toByte() }) }
        // Formatted as eight uppercase hex digits, so a value of 0x1A2B3C4D becomes "1A2B3C4D",
        // the form the server's game entry holds.
        val crc = "%08X".format(CRC32().apply { update(rom.readBytes()) }.value)
        val art = ByteArray(300) { (it + 1).toByte() }
        server.games += StubServer.Game(8012, "Quest", 12, crc, "", "", art)
        server.accounts["ash"] = "pika"
        ScreenScraperClient.api = "${server.base}/api2"
        val root = tmp.newFolder("media")
        val account = ScreenScraperClient.Account("ash", "pika")

        assertEquals(GameMedia.Result.FETCHED, GameMedia.fetch(root, rom, account, "Quest", false, false))
        assertArrayEquals(art, GameMedia.existing(root, rom, GameMedia.Kind.BOX)!!.readBytes())
        val asked = server.requests
        // Same ROM and media root as the first call, so it must be answered from the stored file
        // without asking the server.
        assertEquals(GameMedia.Result.CACHED, GameMedia.fetch(root, rom, account, "Quest", false, false))
        assertEquals(asked, server.requests)
    }
}
