package com.garromex.app.companion.ui.theme

/** What little we need to know about a font file to use it. */
object FontFileInfo {

    /** The cap height, as a share of the font's size, used when a font doesn't say. */
    private const val DEFAULT_CAP = 0.70f

    /** The most tables a font we take may have. */
    private const val MAX_TABLES = 64

    /** Is this a TTF or OTF file we can use? */
    fun isFont(b: ByteArray): Boolean = problem(b) == null

    /**
     * Why this isn't a font file we can use, in plain words, or null when it
     * is. Looking inside the file, not the end of its name: a renamed file
     * is not a font.
     */
    fun problem(b: ByteArray): String? {
        if (extension(b) == null) return "Not a font file: TTF or OTF only"
        val tables = u16(b, 4)
        // The directory is a 12-byte header then 16 bytes per table, so 10 tables need 172 bytes.
        if (tables !in 4..MAX_TABLES || 12 + 16 * tables > b.size) return "That font file is damaged"
        // The table directory must make sense: every table inside the file.
        val entries = HashMap<String, Pair<Int, Int>>()
        for (i in 0 until tables) {
            val at = 12 + 16 * i
            val tag = (0 until 4).map { (b[at + it].toInt() and 0xFF).toChar() }.joinToString("")
            // Offsets above Int.MAX_VALUE turn negative here and are caught by the check below.
            val offset = u32(b, at + 8).toInt()
            val length = u32(b, at + 12).toInt()
            // The sum is taken as Long so a large offset plus length cannot wrap.
            if (offset < 0 || length < 0 || offset.toLong() + length > b.size) return "That font file is damaged"
            // A repeated tag keeps its last entry.
            entries[tag] = offset to length
        }
        // The bones every readable font has, and letters to read.
        if (listOf("head", "cmap", "hhea", "hmtx", "maxp").any { it !in entries }) return "That font file is damaged"
        // Outlines come either as glyf with loca or as CFF or CFF2.
        if ("glyf" !in entries || "loca" !in entries) {
            if ("CFF " !in entries && "CFF2" !in entries) return "That font has no letters in it"
        }
        // The head table must carry its magic number and a sane units-per-em.
        val (headAt, headLen) = entries.getValue("head")
        // The table lies inside the file, so 54 bytes keeps the reads at 12 and 18 in bounds.
        if (headLen < 54 || u32(b, headAt + 12) != 0x5F0F3CF5L) return "That font file is damaged"
        val upem = u16(b, headAt + 18)
        if (upem !in 16..16384) return "That font file is damaged"
        // The maxp table must count at least one glyph.
        val (maxpAt, maxpLen) = entries.getValue("maxp")
        if (maxpLen < 6 || u16(b, maxpAt + 4) == 0) return "That font has no letters in it"
        return null
    }

    /** Is this font safe to take? Throws one plain-word cause if not. */
    @Throws(LookImportError::class)
    fun check(b: ByteArray) {
        LookLimits.checkSize(b.size, LookLimits.FONT_BYTES, "font")
        problem(b)?.let { throw LookImportError(it) }
    }

    /** ".ttf" or ".otf" from the file's first bytes, or null when not a font. */
    fun extension(b: ByteArray): String? {
        // Twelve bytes is the directory header; problem relies on this before reading the table
        // count.
        if (b.size < 12) return null
        return when (u32(b, 0)) {
            0x00010000L, 0x74727565L -> ".ttf" // 1.0, or 'true'
            0x4F54544FL -> ".otf" // 'OTTO'
            else -> null
        }
    }

    /**
     * How tall this font's capital letters stand, as a share of its size.
     * Read from the font's own measurements; a font that doesn't give them
     * gets [DEFAULT_CAP]. A font we can't even read in full gets the same.
     */
    fun capHeight(b: ByteArray): Float = runCatching {
        // Table lengths aren't checked here, so a read past the end throws and gives DEFAULT_CAP.
        val tables = tables(b)
        val head = tables["head"] ?: return@runCatching DEFAULT_CAP
        val upem = u16(b, head + 18).takeIf { it > 0 } ?: return@runCatching DEFAULT_CAP
        val os2 = tables["OS/2"] ?: return@runCatching DEFAULT_CAP
        // OS/2 versions below 2 carry no cap height at offset 88.
        if (u16(b, os2) < 2) return@runCatching DEFAULT_CAP
        val cap = u16(b, os2 + 88)
        // For example 1434 over 2048 units gives 0.70; results clamp to 0.3..1.
        if (cap <= 0) DEFAULT_CAP else (cap.toFloat() / upem).coerceIn(0.3f, 1f)
    }.getOrDefault(DEFAULT_CAP)

    /**
     * The tags a font carries and where their tables start, keeping only
     * offsets inside the file. Empty when the file is too short to have any.
     */
    private fun tables(bytes: ByteArray): Map<String, Int> {
        if (bytes.size < 12) return emptyMap()
        val tables = u16(bytes, 4)
        val out = HashMap<String, Int>()
        for (i in 0 until tables) {
            val at = 12 + 16 * i
            if (at + 16 > bytes.size) break
            out[(0 until 4).map { (bytes[at + it].toInt() and 0xFF).toChar() }.joinToString("")] =
                u32(bytes, at + 8).toInt().takeIf { it in bytes.indices } ?: continue
        }
        return out
    }

    private fun u16(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun u32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xFF shl 24) or
            (b[at + 1].toLong() and 0xFF shl 16) or
            (b[at + 2].toLong() and 0xFF shl 8) or
            (b[at + 3].toLong() and 0xFF)
}
