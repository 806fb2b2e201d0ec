package com.garromex.app.companion.data.save

import java.io.File
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SaveEditorHacksTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A cart image with [code] at 0xC, rev 0 at 0x1E and [sig] as the u32 at 0xA02E4. */
    private fun cart(code: String, sig: Long): File {
        val b = ByteArray(0xA02E8)
        code.toByteArray().copyInto(b, 0xC)
        for (i in 0 until 4) b[0xA02E4 + i] = (sig shr (8 * i)).toByte()
        return tmp.newFile().apply { writeBytes(b) }
    }

    @Test
    fun aBlack2ReduxCartIsRecognisedByItsCodeAndSignature() {
        assertTrue(SaveEditorHacks.isDsHack("IREO", cart("IREO", 0x02199740L).toOkioPath()))
        // White 2's code with Black 2's signature is no match: the code picks the signature.
        assertFalse(SaveEditorHacks.isDsHack("IRDO", cart("IRDO", 0x02199740L).toOkioPath()))
        assertFalse(SaveEditorHacks.isDsHack("IREO", tmp.newFile().toOkioPath()))
    }
}
