package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.LookBlob
import com.garromex.app.companion.data.LookChar
import com.garromex.app.companion.data.LookPart
import java.io.File
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The partner's sprites: the stored look's sheets, the ROM's surf blob and the own palette. */
class PartnerArtTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun thePartnersArtIsBuiltFromTheStoredLookAndTheRomsSurfBlob() {
        // May's parts as the look scan keeps them, each filled with its part's number.
        val dir = tmp.newFolder("romart", "look", "may")
        LookBlob.entries.filter { it.char == LookChar.MAY }.forEach {
            File(dir, it.part.name.lowercase() + ".bin").writeBytes(ByteArray(it.size) { _ -> (it.part.ordinal + 1).toByte() })
        }
        // 1532 zero bytes and four that give the blob the CRC-32 the art checks for.
        val blob = ByteArray(1536).also { byteArrayOf(120, 122, 56, 13).copyInto(it, 1532) }
        val rom = ByteArray(0x4F5418 + 1536)
        assertNull(PartnerArt.build(tmp.root.toOkioPath(), rom, true, null))
        blob.copyInto(rom, 0x4F5418)

        val art = PartnerArt.build(tmp.root.toOkioPath(), rom, true, null)!!
        assertEquals(PartnerArt.ART_BYTES, art.size)
        assertArrayEquals(blob, art.copyOfRange(39 * 512, 39 * 512 + 1536))
        assertArrayEquals(ByteArray(32) { (LookPart.OW_PAL.ordinal + 1).toByte() }, art.copyOfRange(art.size - 32, art.size))
    }
}
