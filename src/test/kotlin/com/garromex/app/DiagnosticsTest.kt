package com.garromex.app

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun theIdentifiedGameIsRecordedOnceForTheReport() {
        val context = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("game.gba").apply { writeBytes(ByteArray(0x400)) }
        Diagnostics.gameStarted(context, rom, rom, "1234ABCD", "library")
        Diagnostics.gameIdentified("GBA", "")
        Diagnostics.gameIdentified("GBA", "header")

        val rows = Diagnostics.game
        assertEquals("game.gba", rows.toMap()["file"])
        assertEquals("GBA", rows.toMap()["platform"])
        // A later identification replaces the earlier "read as" row.
        assertEquals(listOf("GBA (header)"), rows.filter { it.first == "read as" }.map { it.second })
        val text = BugReports.content(context, com.garromex.app.diag.BugKind.CRASH, "", emptyList()).text()
        assertEquals(true, text.contains("GBA (header)"))
    }
}
