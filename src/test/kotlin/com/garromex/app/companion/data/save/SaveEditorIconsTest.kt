package com.garromex.app.companion.data.save

import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SaveEditorIconsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The save editor's icon thread for a retail game whose tables are not in the tree: no icons, no crash. */
    @Test
    fun aRetailGameWithoutItsTablesHasNoIconsOrSprites() {
        val rom = tmp.newFile("Emerald.gba").apply { writeBytes(ByteArray(0x400)) }
        assertNull(RomMonIcons.forRom(rom.toOkioPath(), null, "BPEE", 0))
        assertNull(RomMonIcons.forRom(rom.toOkioPath(), null, "BPRE", 0))
        assertNull(RomMonSprites.tablesFor(null, "BPGE", 0))
    }
}
