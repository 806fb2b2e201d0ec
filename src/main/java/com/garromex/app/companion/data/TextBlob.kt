/*
 * Holds fixed fingerprints for the system-text graphics, with one entry for each engine style and
 * text part. Each entry supplies its size, crc, headOff, head and pre values through
 * LookFingerprint.
 */
package com.garromex.app.companion.data

/** Fingerprints of the system-text graphics, per engine style and text part. */
enum class TextBlob(
    val style: LookEngine,
    val part: TextPart,
    override val size: Int,
    override val crc: Long,
    override val headOff: Int,
    override val head: Long,
    override val pre: Int,
) : LookFingerprint {
    FIRERED_BOX(LookEngine.FIRERED, TextPart.BOX, 0x240, 0xAEF86859L, 0x2C, -8639520810519324453L, 0x2105),
    /**
     * Both BOX_PAL entries share size, headOff and pre but differ in crc and head.
     */
    FIRERED_BOX_PAL(LookEngine.FIRERED, TextPart.BOX_PAL, 0x20, 0x7590BCCEL, 8, -8802042337783814225L, 0xA1BF),
    /**
     * Both FONT entries have the same size, and so do both FONT_WIDTHS entries.
     */
    FIRERED_FONT(LookEngine.FIRERED, TextPart.FONT, 0x8000, 0x4EEA4916L, 0x40, 5881296955323857121L, 0x8702),
    FIRERED_FONT_WIDTHS(LookEngine.FIRERED, TextPart.FONT_WIDTHS, 0x200, 0xC3CEC263L, 0x26, 4860384810095300935L, 0xF4E0),
    EMERALD_BOX(LookEngine.EMERALD, TextPart.BOX, 0x1C0, 0x662DA2DEL, 106, 5241237256500561806L, 0xA792),
    EMERALD_BOX_PAL(LookEngine.EMERALD, TextPart.BOX_PAL, 0x20, 0xEF129B4AL, 8, -8362683400799710412L, 0xA1BF),
    EMERALD_FONT(LookEngine.EMERALD, TextPart.FONT, 0x8000, 0xA7757FEEL, 0x13A, 3448013491165548305L, 0xE1B0),
    EMERALD_FONT_WIDTHS(LookEngine.EMERALD, TextPart.FONT_WIDTHS, 0x200, 0x002DEBCBL, 0x26, -3163883756598127712L, 0xDFE0),
}
