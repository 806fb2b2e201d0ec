/*
 * Checks that CheatFiles.text and parseMgba round-trip cheats with their third field and enabled
 * flag, and that coreText writes only the enabled cheat.
 */
package com.garromex.app.cheats

import org.junit.Assert.assertEquals
import org.junit.Test

class CheatFilesTest {
    @Test
    fun mgbaTextKeepsDirectivesAndDisabledMarks() {
        val cheats = listOf(
            Cheat("On", listOf("0211D71C 160B"), "GSAv1", enabled = true),
            Cheat("Off", listOf("12345678 9ABC")),
        )
        assertEquals(cheats, CheatFiles.parseMgba(CheatFiles.text(cheats).lines(), "X"))
        assertEquals(listOf("On"), CheatFiles.parseMgba(CheatFiles.coreText(cheats).lines(), "X").map { it.name })
    }
}
