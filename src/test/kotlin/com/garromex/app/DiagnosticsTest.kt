package com.garromex.app

import com.garromex.app.diag.BugKind
import com.garromex.app.diag.PictureWatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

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

    /** The game screen watches its picture: a picture of one colour for FLAT_MILLIS reaches the bug report's Watchdog rows. */
    @Test
    fun aFlatPictureIsReportedInTheBugReport() = withKitGame(tmp, {}) { activity ->
        val before = Diagnostics.problems()
        try {
            // The stand-in core's frames are opaque black.
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(PictureWatch.FLAT_MILLIS + 1_000))
            waitFor { Diagnostics.problems().any { it !in before && "FLAT: FF000000" in it } }

            val flat = Diagnostics.problems().last { "FLAT" in it }
            assertTrue(BugReports.content(activity, BugKind.CRASH, "", emptyList()).text().contains(flat))
        } finally {
            @Suppress("UNCHECKED_CAST")
            (Diagnostics::class.java.getDeclaredField("problems").apply { isAccessible = true }.get(null) as ArrayDeque<String>)
                .run { clear(); addAll(before) }
        }
    }
}
