package com.garromex.app.companion.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SmolTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun le(v: Long) = bytes((v and 0xFF).toInt(), (v shr 8 and 0xFF).toInt(), (v shr 16 and 0xFF).toInt(), (v shr 24 and 0xFF).toInt())

    @Test
    fun plainInstructionsRepeatWriteAndCopyBack() {
        // Symbols A B C D; repeat A twice, two plain symbols, then D and a copy of the last two.
        val stream = le(1L or (4L shl 4) or (4L shl 18)) + le(6L shl 19) +
            bytes(0xA, 0, 0xB, 0, 0xC, 0, 0xD, 0) + bytes(2, 1, 0, 2, 2, 2)
        assertArrayEquals(
            bytes(0xA, 0, 0xA, 0, 0xA, 0, 0xB, 0, 0xC, 0, 0xD, 0, 0xC, 0, 0xD, 0),
            Smol.decompressAny(stream),
        )
    }

    @Test
    fun tansSymbolsComeFromStartStateThenStream() {
        // Two symbols of 32/64 each: the state's top bit is the nibble, the stream shifts in below.
        val stream = le(2L or (1L shl 4) or (2L shl 18)) + le(43L or (1L shl 6) or (2L shl 19)) +
            le(32L or (32L shl 6)) + le(0) + le(0) + bytes(2, 0, 0, 0) + bytes(0, 2)
        assertArrayEquals(bytes(0x01, 0x01, 0x11, 0x10), Smol.decompress(stream))
        assertFalse(Smol.isSmol(bytes(0x10, 0x20, 0, 0, 0, 0, 0, 0)))
    }
}
