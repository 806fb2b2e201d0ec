/*
 * Checks which game codes BestEffort can try and how a Verdict sorts fits into a sure match, a
 * guess or a miss. It also checks that BestEffortStore keeps a match until it is declined, and
 * what evaluate gives on all-zero memory. Two tests swap shared globals and restore them in
 * finally.
 */
package com.garromex.app.companion.data

import java.nio.file.Files
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BestEffortTest {
    private val emerald = BestEffort.candidate("emerald")!!
    private val rogue = BestEffort.candidate("emerald_rogue")!!

    /**
     * Builds a Fit from the test's four numbers and leaves its other fields null or empty.
     */
    private fun fit(c: BestEffort.Candidate, covers: Double, party: Int?, shown: Int?, shownOf: Int?) =
        BestEffort.Fit(c, BestEffort.TextFit(covers, null), party, null, shown, shownOf, emptySet())

    @Test
    fun aGameIsSureOnlyWhenItsNamesAndThePartyAgree() {
        assertTrue(BestEffort.canTry("BPEE"))
        assertFalse(BestEffort.canTry("AXVE"))
        assertTrue(BestEffort.candidatesFor("BPRE").all { it.fireRed })
        // Emerald covers 0.95 with a party and 2 of 2 shown, so it is sure and its match is full;
        // rogue at 0.4 with no party does not change that.
        val sure = BestEffort.Verdict(listOf(fit(emerald, 0.95, 3, 2, 2), fit(rogue, 0.4, null, null, null)))
        assertEquals(emerald, sure.sure?.candidate)
        assertTrue(sure.sure!!.match().full)
        // Names alone give a guess; a party whose names are another game's is a miss.
        val guess = BestEffort.Verdict(listOf(fit(rogue, 0.92, 2, 0, 2)))
        assertNull(guess.sure)
        assertEquals(rogue, guess.guess?.candidate)
        assertEquals(BestEffort.Miss.NO_MATCH, guess.miss)
        assertEquals(BestEffort.Miss.NO_PARTY, BestEffort.Verdict(listOf(fit(rogue, 0.5, null, null, null))).miss)
    }

    @Test
    fun theStoreKeepsAMatchUntilDeclinedOrForgotten() {
        val filesDir = RomArt.filesDir
        // RomArt.filesDir is global, so the store writes into a fresh temporary folder, and the
        // old value is put back in finally.
        RomArt.filesDir = Files.createTempDirectory("be").toOkioPath()
        try {
            val m = BestEffort.Match(emerald, false, setOf(BestEffort.Part.GUIDE), 16)
            BestEffortStore.save("ABC", m, BestEffortStore.Source.PICKED, true)
            // The match is saved under ABC and read under abc, and the test expects it to be found
            // either way.
            val stored = BestEffortStore.load("abc")!!
            assertEquals(m, BestEffortStore.matchOf(stored))
            assertEquals(BestEffortStore.Source.PICKED, stored.source)
            BestEffortStore.decline("abc")
            assertTrue(BestEffortStore.declined("abc"))
            assertNull(BestEffortStore.load("abc"))
        } finally {
            RomArt.filesDir = filesDir
        }
    }

    @Test
    fun blankMemoryGivesAVerdictWithoutAParty() {
        // The tree assigns no layout; this one keeps its party 3 bytes past its count.
        NATIVE_UNBOUND = gen3TestRam(bagPocketCount = 1).let { it.copy(playerPartyCount = it.playerParty - 3) }
        try {
            val blank = object : MemoryReader {
                override fun readCoreMemory(addr: Long, size: Int) = ByteArray(size)
            }
            // With zeros at every address and no ROM text, one candidate is left, unbound, and no
            // party is found.
            val v = BestEffort.evaluate(blank, "BPRE", 0x400, BestEffort.RomText(emptySet()))
            assertEquals("unbound", v.fits.single().candidate.id)
            assertEquals(BestEffort.Miss.NO_PARTY, v.miss)
        } finally {
            // Clears NATIVE_UNBOUND to null by reflection on its static field, so later tests see
            // no layout.
            Class.forName("com.garromex.app.companion.data.NativeConfigsGenKt").getDeclaredField("NATIVE_UNBOUND")
                .apply { isAccessible = true }.set(null, null)
        }
    }
}
