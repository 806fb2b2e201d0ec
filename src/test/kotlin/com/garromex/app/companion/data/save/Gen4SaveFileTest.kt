package com.garromex.app.companion.data.save

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Gen4SaveFileTest {
    private val l = Gen4Layout.HGSS

    /** Writes an HGSS footer (counter, size, signature, slot id, CRC) at the end of the block at [off]. */
    private fun footer(b: ByteArray, off: Int, size: Int, id: Int, counter: Long) {
        val f = off + size - 16
        putU32(b, f, counter)
        putU32(b, f + 4, size.toLong())
        putU32(b, f + 8, Gen4SaveFile.SIGNATURE)
        putU16(b, f + 12, id)
        putU16(b, f + 14, Gen4SaveFile.crc16(b, off, size - 16))
    }

    private fun half(b: ByteArray, h: Int, counter: Long, mark: Int) {
        val off = h * Gen4SaveFile.HALF
        b[off + 0x10] = mark.toByte()
        footer(b, off, l.generalSize, 0, counter)
        footer(b, off + l.pcOff, l.pcSize, 1, counter)
    }

    @Test
    fun readsTheNewerHalfAndWritesTheOther() {
        val image = ByteArray(Gen4SaveFile.SIZE)
        half(image, 0, 7, 0xAA)
        half(image, 1, 8, 0xBB)
        val save = (Gen4SaveFile.parse(image) as Gen4SaveFile.Parsed.Ok).save
        assertEquals(Gen4Layout.HGSS, save.layout)
        assertEquals(1, save.half)
        assertEquals(8L, save.counter)
        assertEquals(0xBB.toByte(), save.general[0x10])

        // A damaged footer on the newer half leaves the older one in charge.
        image[Gen4SaveFile.HALF + 0x20] = 1
        assertEquals(0, (Gen4SaveFile.parse(image) as Gen4SaveFile.Parsed.Ok).save.half)
        image[Gen4SaveFile.HALF + 0x20] = 0

        // Edited blocks go to the other half under the next counter, and read back as the active ones.
        val general = save.general.copyOf().also { it[0x10] = 0x42 }
        val out = save.withBlocks(general, save.pc)
        val again = (Gen4SaveFile.parse(out) as Gen4SaveFile.Parsed.Ok).save
        assertEquals(0, again.half)
        assertEquals(9L, again.counter)
        assertEquals(0x42.toByte(), again.general[0x10])
        // The old copy stays in the other half.
        assertArrayEquals(image.copyOfRange(Gen4SaveFile.HALF, Gen4SaveFile.SIZE), out.copyOfRange(Gen4SaveFile.HALF, Gen4SaveFile.SIZE))
        assertTrue(Gen4SaveFile.parse(ByteArray(100)) is Gen4SaveFile.Parsed.Failed)
    }
}
