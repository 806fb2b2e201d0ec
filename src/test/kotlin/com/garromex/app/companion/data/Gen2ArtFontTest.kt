package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.Font
import java.awt.font.FontRenderContext

/** The cart's own 1bpp font sheet becomes a TrueType font that draws exactly its pixels. */
class Gen2ArtFontTest {
    @Test fun romFontBecomesALoadableFontWithTheCartsPixels() {
        val rom = ByteArray(0x8000)
        // 'A' is tile $80 at the font base: a 3-pixel bar on the top row, a full 8-pixel bottom row.
        rom[0x1000] = 0x70
        rom[0x1007] = 0xFF.toByte()
        val none = 0 to 0
        val t = Gen2Art.Gen2ArtTables(
            "test", emptySet(), 0 to 0x1000, "font.ttf", none, null, 0, none, none, "", "",
            none, emptyList(), none, none, emptyList(), emptyList(), none, emptyList(),
            chars = mapOf(0x80 to 'A'),
        )
        val font = Font.createFont(Font.TRUETYPE_FONT, Gen2Art.font(rom, t).inputStream()).deriveFont(8f)
        assertTrue(font.canDisplay('A'))
        val frc = FontRenderContext(null, false, false)
        val a = font.createGlyphVector(frc, "A").outline.bounds2D
        // At 8 points one pixel is one unit: the bottom row spans columns 0..8, the top row is 8 above
        // the baseline.
        assertEquals(0.0, a.minX, 0.01)
        assertEquals(8.0, a.maxX, 0.01)
        assertEquals(-8.0, a.minY, 0.01)
        assertEquals(0.0, a.maxY, 0.01)
        assertTrue(font.createGlyphVector(frc, " ").outline.bounds2D.isEmpty)
    }
}
