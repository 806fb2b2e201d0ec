package com.garromex.app

import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.kits.OfficialKitIndex
import com.garromex.app.companion.kits.OfficialKitUpdater
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.stubs.KitServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Kits: a kit the test makes goes through the reader as far as it lets; the library checks the official kits. */
@RunWith(RobolectricTestRunner::class)
class GameKitFilesTest {
    @org.junit.After fun hosts() = applyHosts(Prefs(RuntimeEnvironment.getApplication()))

    private val context = RuntimeEnvironment.getApplication()
    private val refused = "A kit can't hold \"kit.toml\""

    @Test
    fun aKitMadeByTheTestIsReadAsFarAsItsBlankFileNameLets() {
        // A kit as its maker zips it: its text in kit.toml. KitPackage.KIT is a blank literal
        // (hidden), so the reader stops at the file's name.
        val kit = GameKitStore.zip(mapOf("kit.toml" to "format = 1\n".toByteArray()))
        assertEquals(refused, runCatching { GameKitFiles.unzip(kit) }.exceptionOrNull()?.message)
        File(GameKitFiles.dir(context).apply { mkdirs() }, "mine.pdkit").writeBytes(kit)
        val stored = GameKitFiles.list(context).single()
        assertEquals("mine", stored.id)
        assertEquals(refused, stored.error)
        GameKitFiles.load(context)
        assertTrue(GameKitRegistry.kits.isEmpty())
    }

    @Test
    fun theLibraryChecksTheOfficialKitsAndStopsAtTheIndexSignature() {
        KitServer().use { server ->
            OfficialKitIndex.BASE_URL = server.indexBase
            OfficialKitUpdater.FILES_URL = server.filesBase
            server.index = "format = 1\n".toByteArray()
            server.signature = "x 1 AAAA".toByteArray()
            FontSource.current = AndroidFonts(context)
            val library = Robolectric.buildActivity(LibraryActivity::class.java).setup()
            try {
                val deadline = System.currentTimeMillis() + 10_000
                while (server.asked.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
                assertEquals(listOf("/kits/v1/index.toml", "/kits/v1/index.sig"), server.asked)
                Thread.sleep(100)
                // The check failed, so it is not stamped: the next visit checks again.
                assertEquals(0L, Prefs(context).officialKitsCheckedAt)
                val e = runCatching { OfficialKitSync.sync(context) }.exceptionOrNull()
                assertEquals("The kit's signature isn't one this app reads", e?.message)
            } finally {
                library.pause().stop().destroyAndSettle()
            }
        }
    }
}
