package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizedTablesTest {
    @Test
    fun germanRedBlueTakesYellowsGermanTablesOverTheBaseData() {
        val redBlue = RED_BLUE_DE_TEXT
        assertEquals("BISASAM", redBlue.species[1])
        // German move names over Yellow's move data: type and power stay.
        assertEquals(MoveInfo("PFUND", 0, 40), redBlue.moveData[1])
        // German place names over Yellow's map sections: placement stays.
        assertEquals(MapSecInfo("VERTANIA CITY", 0, 4, 9, 1, 1), redBlue.mapSecData[1])
        // Only Red/Blue call the hide-out "ROCKET HQ".
        assertEquals("ROCKET HQ", redBlue.mapSecData[199]?.name)
        assertEquals("TEAM ROCKET HQ", YELLOW_DE_TEXT.mapSecData[199]?.name)
    }
}
