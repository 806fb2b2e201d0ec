package com.garromex.app.companion.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A randomized Black cart's shuffle, as the guide reads it through Gen5World. */
class DsRandomizerTest {
    @After
    fun clear() { DsRandomizer.shuffle = null }

    @Test
    fun theGuideShowsTheShuffledTeamsAndWildSpeciesOfItsOwnCart() {
        val black = DsRandomizer.GAMES.first { it.code == "IRBO" }
        // One encounter set of two 232-byte blocks; block 1, slot 2 holds 0x0819: species 25 in
        // the low 11 bits.
        val set = ByteArray(2 * 232).also { it[248] = 0x19; it[249] = 0x08 }
        val team = listOf(TrainerMon(25, 12, 0, listOf(84)))
        DsRandomizer.shuffle = DsRandomizer.Shuffle(black, listOf(set), mapOf(7 to team))
        val progress = SaveProgress(ByteArray(0), ByteArray(0))

        assertEquals(25, DsRandomizer.shuffle!!.gen5Species(0, 1, 2))
        assertNull(DsRandomizer.shuffle!!.gen5Species(1, 0, 0))
        assertEquals(team, Gen5World(emptyList(), emptyList(), "IRBO").party(7, progress))
        // White's guide does not take Black's shuffle.
        assertEquals(emptyList<TrainerMon>(), Gen5World(emptyList(), emptyList(), "IRAO").party(7, progress))
    }
}
