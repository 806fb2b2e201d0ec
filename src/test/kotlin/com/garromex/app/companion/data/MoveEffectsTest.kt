package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Waits: MoveEffects and Hasep join with the TelemetrySampler chain. */
class MoveEffectsTest {
    @Test
    fun aDsMoveRowGivesTheNamedEffectWithItsHitsAndDrain() {
        // Effect 29 is MULTI_HIT; a packed range 0x32 narrows it to 2..3 hits.
        val multi = dsMoveEffect(29, hits = 0x32)!!
        assertEquals(2 to 3, multi.hitsMin to multi.hitsMax)
        // Triple Kick keeps its own three hits whatever the packed range says.
        val kick = dsMoveEffect(104, hits = 0x52)!!
        assertEquals(3 to 3, kick.hitsMin to kick.hitsMax)
        // A negative drain is recoil: -33 % gives a third of the damage.
        assertEquals(3, dsMoveEffect(0, drain = -33)!!.recoilDiv)
        // Fixed damage never drains.
        val boom = dsMoveEffect(130, drain = 50)!!
        assertEquals(FixedDamage.AMOUNT to 20, boom.fixed to boom.amount)
        assertFalse(boom.drains)
        assertTrue(moveEffectOf("EXPLOSION")!!.selfFaint)
    }

    @Test
    fun aHasepNatureRaisesOneStatAndLowersAnotherAndANeutralOneNeither() {
        val base = IntArray(6) { 100 }
        val none = List(6) { 0 }
        // Nature 3 raises Attack (index 1) and lowers Sp. Atk (index 4); level 50 with no effort
        // adds 20 to every stat.
        assertEquals(listOf(220, 166, 153, 153, 139, 153), hasepArceusStats(1, base, none, none, 3, 50))
        // Nature 0 raises and lowers Attack: a neutral nature leaves every stat as it is.
        assertEquals(listOf(220, 153, 153, 153, 153, 153), hasepArceusStats(1, base, none, none, 0, 50))
    }
}
