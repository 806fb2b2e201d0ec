/*
 * Checks that HackText puts a hack's species names over the base speciesNames table, falls back to
 * the base table for numbers the hack leaves out, and upper-cases the hack's item names.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Test

class HackTextTest {
    @Test
    fun hackNamesWinOverTheBaseTablesAndItemsAreUpperCased() {
        val hack = HackText(mapOf(1 to "SPROUTLE"), emptyMap(), emptyMap(), mapOf(13 to "Potion+"), emptyMap())
        assertEquals("SPROUTLE", hack.speciesMerged[1])
        assertEquals(speciesNames[2], hack.speciesMerged[2])
        assertEquals("POTION+", hack.itemsGame[13])
    }
}
