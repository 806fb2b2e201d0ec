package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The battle numbers: turn order (battle speed with its stage and paralysis), type matchups and move stats. */
class BattleNumbersTest {
    private fun mon(speed: Int, status: String = "") = MonView(
        1, "MON", 50, 100, 100, status, emptyList(), null,
        battleStats = listOf(50, 50, speed, 50, 50), statStages = null,
    )

    @Test
    fun paralysisQuartersSpeedBeforeGen7AndAnUnknownSpeedGivesNoOrder() {
        val game = activeGame
        activeGame = GameKind.FIRERED
        try {
            assertEquals(TurnOrder.YOU_FIRST, turnOrder(mon(100), mon(90)))
            // 100 paralysed is 25 in Gen 3: the slower foe moves first.
            assertEquals(TurnOrder.FOE_FIRST, turnOrder(mon(100, "PAR"), mon(90)))
            assertEquals(TurnOrder.TIE, turnOrder(mon(100, "PAR"), mon(25)))
            assertNull(turnOrder(mon(0), mon(90)))
        } finally {
            activeGame = game
        }
    }

    @Test
    fun polishedCrystalsGroundMovesDoNothingToFlyingTypes() {
        val game = activeGame
        activeGame = GameKind.POLISHED_CRYSTAL
        try {
            // Ground (4) against Flying (2); 255 is no second type.
            assertEquals(0, typeMultiplierPct(4, 2, 255))
        } finally {
            activeGame = game
        }
    }

    @Test
    fun emeraldLegacysMoveStatsAreUnknownWhileItsTableIsAbsent() {
        val game = activeGame
        activeGame = GameKind.EMERALD
        emeraldLegacy = true
        try {
            assertNull(moveStats(1))
        } finally {
            emeraldLegacy = false
            activeGame = game
        }
    }
}
