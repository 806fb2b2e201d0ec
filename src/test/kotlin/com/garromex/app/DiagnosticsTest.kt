package com.garromex.app

import com.garromex.app.diag.BugKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() = forgetKitGame()

    /** The game the companion runtime identifies on the game screen is recorded for the bug report; a later identification replaces it. */
    @Test
    fun theIdentifiedGameIsRecordedOnceForTheReport() = withKitGame(tmp, {}) { activity ->
        waitFor { ("read as" to "EMERALD") in Diagnostics.game }
        Diagnostics.gameIdentified("GBA", "header")

        assertEquals(listOf("GBA (header)"), Diagnostics.game.filter { it.first == "read as" }.map { it.second })
        assertTrue(BugReports.content(activity, BugKind.CRASH, "", emptyList()).text().contains("GBA (header)"))
    }
}
