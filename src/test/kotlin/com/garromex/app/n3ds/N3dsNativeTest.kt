package com.garromex.app.n3ds

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class N3dsNativeTest {
    @get:Rule val tmp = TemporaryFolder()

    /** An NCSD image whose first partition is an NCCH with [programId]; [plain] sets NoCrypto. */
    private fun cart(programId: Long, plain: Boolean) = tmp.newFile().apply {
        val b = ByteArray(0x600)
        "NCSD".toByteArray().copyInto(b, 0x100)
        b[0x120] = 2 // partition 0 at media unit 2 (0x400)
        "NCCH".toByteArray().copyInto(b, 0x500)
        for (i in 0 until 8) b[0x400 + 0x118 + i] = (programId ushr (8 * i)).toByte()
        if (plain) b[0x400 + 0x18F] = 4
        writeBytes(b)
    }

    @Test
    fun theBundledLibraryProbesACart() {
        N3dsNative.attach(RuntimeEnvironment.getApplication())
        assertTrue(N3dsNative.available)
        val plain = N3dsNative.probeCart(cart(0x0004000000055D00L, plain = true).path)!!
        assertEquals(N3dsNative.Probe(0, 0x0004000000055D00L, ""), plain)
        assertTrue(N3dsNative.probeCart(cart(0x0004000000055D00L, plain = false).path)!!.encrypted)
    }
}
