package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Test

class GuideTest {
    /** A randomizer-only section leaves the plain view, and its page with it; the randomized view keeps both. */
    @Test fun randomizerOnlySectionsShowOnlyToRandomizerPlayers() {
        val g = GameGuide(listOf(
            page("TIPS", section("THIS GUIDE", entry("Where does this guide come from?", "The game."))),
            page("SEED", section("RANDOMIZER", Randomized.ONLY, entry("Why is this route odd?", "The seed."))),
        ))
        assertEquals(listOf("TIPS"), g.plain.pages.map { it.title })
        assertEquals(listOf("TIPS", "SEED"), g.randomizedView.pages.map { it.title })
    }

    /** The guide the live tables name wins over the one the game kind picks. */
    @Test fun liveTablesNameTheGuide() {
        assertEquals(GuideId.UNBOUND, guideId(GameKind.FIRERED, GuideTables(0L, 0L, 0L, guide = GuideId.UNBOUND)))
        assertEquals(GuideId.CRYSTAL, guideId(GameKind.CRYSTAL, null))
    }

    /** With no available species in the table, the wild roll gives up after its few candidates and keeps the species. */
    @Test(timeout = 1_000) fun aWildRollWithNoCandidateKeepsTheSpecies() {
        assertEquals(25, WishesRandomizer.species(25, 0L, SpeciesInfoView(IntArray(1), IntArray(1), IntArray(1))))
    }
}
