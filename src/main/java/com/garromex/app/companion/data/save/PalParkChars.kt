package com.garromex.app.companion.data.save

/**
 * Gen 4 character codes used when re-encoding GBA names for Pal Park.
 */
object PalParkChars {
    const val SPACE = 0x01DE
    const val WIDE_SPACE = 0x0001

    const val DOUBLE_QUOTE_OPEN = 0x01B4
    const val DOUBLE_QUOTE_CLOSE = 0x01B5
    const val DOUBLE_QUOTE_CLOSE_INVERTED = 0x01B6
    const val DOUBLE_PAREN_OPEN = 0x01B7
    const val DOUBLE_PAREN_CLOSE = 0x01B8

    const val JP_DOUBLE_QUOTE_OPEN = 0x00EA
    const val JP_DOUBLE_QUOTE_CLOSE = 0x00EB

    /**
     * Repeated across the whole name when a character has no mapping.
     */
    const val QUESTION = 0x01AC
    /**
     * Written after the last character whenever the name doesn't fill its cells.
     */
    const val EOS = 0xFFFF
}
