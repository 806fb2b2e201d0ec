/*
 * Checks SharedSteamGridDbClient against a StubServer: a search returns the one game, and a cover
 * fetch writes its bytes to a path. A call with the wrong key returns false. The client's api
 * global is pointed at the stub and restored after the test.
 */
package com.garromex.app

import com.garromex.stubs.StubServer
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CoverFetchTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()

    /**
     * This is read when the instance is built, so stop() can put back the client's real endpoint.
     */
    private val api = SharedSteamGridDbClient.api

    @After fun stop() { server.close(); SharedSteamGridDbClient.api = api }

    @Test
    fun steamGridDbCoverIsFoundAndDownloaded() {
        val png = ByteArray(300) { it.toByte() }
        server.games += StubServer.Game(5012, "Pocket Monsters Emerald", 12, "1F1C08FB", "", "", png)
        server.steamGridDbKey = "key-1"
        SharedSteamGridDbClient.api = "${server.base}/api/v2"

        // single() fails the test unless the search returns exactly one hit.
        val hit = SharedSteamGridDbClient.searchGames("key-1", "emerald").single()
        assertEquals(SharedSteamGridDbClient.GameHit(5012, "Pocket Monsters Emerald"), hit)
        // The test never creates the covers directory, so the read below only succeeds if
        // fetchCover created it when writing the file.
        val out = tmp.root.toOkioPath() / "covers" / "emerald.png"
        assertTrue(SharedSteamGridDbClient.fetchCover("key-1", SharedSteamGridDbGames.Game(hit.id, hit.name), out))
        assertArrayEquals(png, out.toFile().readBytes())
        // A wrong key lists nothing, so nothing is written.
        assertFalse(SharedSteamGridDbClient.fetchCover("other", SharedSteamGridDbGames.Game(hit.id, hit.name), tmp.root.toOkioPath() / "x.png"))
    }
}
