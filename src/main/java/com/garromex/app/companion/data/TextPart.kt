package com.garromex.app.companion.data

/** The pieces of the game's text drawing that are located in memory: the textbox, its palette, the
 *  font and the font's per-glyph width table. */
enum class TextPart { BOX, BOX_PAL, FONT, FONT_WIDTHS }
