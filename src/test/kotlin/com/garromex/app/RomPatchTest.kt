/*
 * Checks IpsPatch: PATCH, records, then EOF. A record is a 3-byte offset and a 2-byte size with
 * data, or size zero with a 2-byte run length and one fill byte.
 */
package com.garromex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RomPatchTest {
    private fun ips(vararg parts: ByteArray): ByteArray =
        "PATCH".toByteArray() + parts.fold(ByteArray(0)) { a, b -> a + b } + "EOF".toByteArray()

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun ipsPatchWritesRecordsAndRuns() {
        val patch = IpsPatch.parse(
            ips(
                bytes(0, 0, 1, 0, 2, 0xAA, 0xBB),       // 2 bytes at offset 1
                bytes(0, 0, 6, 0, 0, 0, 3, 0x11),       // run of 3 x 0x11 at offset 6, past the source end
            ),
        )
        // The output grows to 9 bytes, because the run at offset 6 with length 3 ends at 9.
        val out = patch.apply(ByteArray(4))
        assertArrayEquals(bytes(0, 0xAA, 0xBB, 0, 0, 0, 0x11, 0x11, 0x11), out)
    }

    @Test
    fun damagedIpsPatchIsRefused() {
        // The record declares 9 bytes, but one follows with no EOF, so parsing fails as DAMAGED.
        val e = runCatching { IpsPatch.parse("PATCH".toByteArray() + bytes(0, 0, 1, 0, 9, 1)) }.exceptionOrNull()
        assertEquals(BpsPatch.Reason.DAMAGED, (e as BpsPatch.Error).reason)
    }
}
