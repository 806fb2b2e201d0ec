/*
 * Tests the Gen 3 save editor on FireRed saves from Gen3TestSaves. Money survives a rebuild,
 * refused trades and moves leave every slot as it was, and the retail rules sheet parses as JSON.
 */
package com.garromex.app.companion.data.save

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Gen 3 saves made here: edited and read back, and a trade between two of them. */
class Gen3SaveTradeTest {
    private fun open(bytes: ByteArray) = Gen3TestSaves.open(bytes)
    private fun blankSave() = Gen3TestSaves.blankSave()
    private fun record(species: Int) = Gen3TestSaves.record(species)

    @Test
    fun aSaveMadeHereIsEditedAndWrittenToTheOtherSlot() {
        val ed = open(blankSave())
        ed.money = 1234
        val out = ed.build()
        val again = open(out)
        assertEquals(1234L, again.money)
        // The blank save fills slot 0 under counter 1, so the rebuild goes to slot 1 with counter
        // 2.
        assertEquals(1, again.file.slot)
        assertEquals(2L, again.file.counter)
    }

    @Test
    fun aRefusedTradeChangesNeitherSave() {
        val a = open(blankSave()).apply { putRecord(BoxSlot(0, 0), record(151)) }
        val b = open(blankSave())
        val sa = TradeSide("A", a, "BPRE")
        val sb = TradeSide("B", b, "BPRE")
        try {
            // Mew not from an event stays home.
            sa.rules.send(sa, MonRef.Pc(BoxSlot(0, 0)), sb, MonRef.Pc(BoxSlot(0, 0)))
            fail("traded")
        } catch (_: TradeRefused) {
        }
        // Checked after the refusal: Mew stays in A, and B's slot stays empty.
        assertEquals(151, a.data.mon(BoxSlot(0, 0)).species)
        assertTrue(b.data.mon(BoxSlot(0, 0)).isEmpty)
    }

    @Test
    fun theRulesSheetForARetailLayoutIsValidJson() {
        val f = Gen3SaveFormat.FIRERED_LEAFGREEN
        val sheet = Json.parseToJsonElement(Gen3WebSheet.build(f, Gen3Rules.retail(f))).jsonObject
        // The sheet carries its version as "v" and the format's enum name as format.id.
        assertEquals("2", sheet["v"]!!.jsonPrimitive.content)
        assertEquals(f.name, sheet["format"]!!.jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun anUnreadablePartyPokemonIsNotMovedToThePc() {
        val ed = open(blankSave())
        // One more in the stored checksum: the record no longer reads.
        ed.putIncoming(MonRef.Party(0), record(25).also { it[28] = (it[28] + 1).toByte() })
        ed.putRecord(BoxSlot(0, 0), record(1))
        try {
            ed.move(MonRef.Party(0), MonRef.Pc(BoxSlot(0, 0)))
            fail("moved")
        } catch (_: SaveEditRefused) {
        }
        // The refused move leaves the party mon and the box mon where they were.
        assertEquals(25, ed.data.party.single().mon.species)
        assertEquals(1, ed.data.mon(BoxSlot(0, 0)).species)
    }
}
