package com.garromex.app.companion.data.save

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Gen 3 saves made here: edited and read back, and a trade between two of them. */
class Gen3SaveTradeTest {
    private val f = Gen3SaveFormat.FIRERED_LEAFGREEN

    /** A save whose slot 0 holds all 14 sectors, blank, under save counter 1. */
    private fun blankSave(): ByteArray = ByteArray(Gen3SaveFile.MIN_SIZE).also { b ->
        for (id in 0 until Gen3SaveFile.SECTORS_PER_SLOT) {
            val base = id * Gen3SaveFile.SECTOR
            putU16(b, base + Gen3SaveFile.ID_OFF, id)
            putU16(b, base + Gen3SaveFile.CHECKSUM_OFF, Gen3SaveFile.checksum(b, base, f.chunkSize(id)))
            putU32(b, base + Gen3SaveFile.SIGNATURE_OFF, Gen3SaveFile.SIGNATURE)
            putU32(b, base + Gen3SaveFile.COUNTER_OFF, 1)
        }
    }

    private fun open(bytes: ByteArray) = Gen3SaveEditor((Gen3SaveFile.parse(bytes, f) as Gen3SaveFile.Parsed.Ok).save)

    /** An 80-byte box record of [species]; personality and OT id are equal, so the data isn't xored. */
    private fun record(species: Int): ByteArray = ByteArray(80).also { r ->
        putU32(r, 0, 24); putU32(r, 4, 24)   // personality 24: the blocks stay in stored order
        for (i in 8 until 18) r[i] = 0xFF.toByte()
        r[18] = 2                            // English
        putU16(r, 32, species)
        putU32(r, 36, 1000)
        putU16(r, 28, (0 until 24).sumOf { u16(r, 32 + it * 2) } and 0xFFFF)
    }

    @Test
    fun aSaveMadeHereIsEditedAndWrittenToTheOtherSlot() {
        val ed = open(blankSave())
        ed.money = 1234
        val out = ed.build()
        val again = open(out)
        assertEquals(1234L, again.money)
        assertEquals(1, again.file.slot)
        assertEquals(2L, again.file.counter)
    }

    @Test
    fun aTradeMovesTheMonToTheOtherSave() {
        val a = open(blankSave()).apply { putRecord(BoxSlot(0, 0), record(25)) }
        val b = open(blankSave())
        val sa = TradeSide("A", a, "BPRE")
        val sb = TradeSide("B", b, "BPRE")
        sa.rules.send(sa, MonRef.Pc(BoxSlot(0, 0)), sb, MonRef.Pc(BoxSlot(0, 3)))

        val afterA = open(a.build())
        val afterB = open(b.build())
        assertTrue(afterA.data.mon(BoxSlot(0, 0)).isEmpty)
        assertEquals(25, afterB.data.mon(BoxSlot(0, 3)).species)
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
        assertEquals(151, a.data.mon(BoxSlot(0, 0)).species)
        assertTrue(b.data.mon(BoxSlot(0, 0)).isEmpty)
    }
}
