/*
 * Feeds KitFeatureFinds a 256-byte temp ROM whose byte i is i, plus a wild-encounter hint at
 * 0x08000040 carrying a CRC32 of that region. A wrong CRC gets the hint refused with a message
 * naming CRC32. A matching CRC passes that check, but the bytes still aren't what the patcher
 * looks for. wild() stays 0 in both cases.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitFeature
import com.garromex.app.companion.kits.KitFeatures
import com.garromex.app.companion.kits.KitHint
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class KitFeatureFindsTest {
    private fun rom(): okio.Path = File.createTempFile("kit", ".gba").apply {
        deleteOnExit(); writeBytes(ByteArray(256) { it.toByte() })
    }.toOkioPath()

    @Test
    fun aHintWhoseBytesAreNotTheKitsIsRefused() {
        val path = rom()
        // 0x08000040 is file offset 0x40; the CRC covers the 32 bytes from there.
        val crc = crc32(FileSystem.SYSTEM.read(path) { readByteArray() }.copyOfRange(0x40, 0x60))
        // Adding 1 makes the stored CRC disagree with the bytes.
        val kit = KitFeatures(hints = mapOf(KitFeature.WILD_ENCOUNTERS to listOf(KitHint(0x08000040L, crc + 1))))
        val finds = KitFeatureFinds(path, kit)
        assertEquals(0L, finds.wild())
        assertTrue(finds.refused.getValue(KitFeature.WILD_ENCOUNTERS).contains("CRC32"))
    }

    @Test
    fun aHintThatHoldsReachesThePatchersOwnCheck() {
        val path = rom()
        val crc = crc32(FileSystem.SYSTEM.read(path) { readByteArray() }.copyOfRange(0x40, 0x60))
        val kit = KitFeatures(hints = mapOf(KitFeature.WILD_ENCOUNTERS to listOf(KitHint(0x08000040L, crc))))
        val finds = KitFeatureFinds(path, kit)
        assertEquals(0L, finds.wild())
        assertTrue(finds.refused.getValue(KitFeature.WILD_ENCOUNTERS).contains("isn't what the app looks for"))
    }
}
