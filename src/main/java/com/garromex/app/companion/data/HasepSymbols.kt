package com.garromex.app.companion.data

/*
 * Hasep symbol table read from the cart ROM.
 *
 * A "HASEPSYM" header sits at a 4-byte-aligned offset within the first [SEARCH_BYTES] bytes
 * of the ROM. It is followed by a directory of fixed-stride entries, each a NUL-padded name
 * and a little-endian u32 value.
 */
class HasepSymbols(
    private val values: Map<String, Long>,
    /** Layout revision from the table header. */
    val layoutVersion: Int,
) {
    /** The resolved address/value; throws if the name isn't in this table. */
    operator fun get(name: String): Long =
        values[name] ?: throw NoSuchElementException("HASEPSYM has no $name")

    fun has(name: String): Boolean = name in values

    /** Code address of a symbol with the Thumb bit cleared. */
    fun code(name: String): Long = get(name) and 1L.inv()

    val size: Int get() = values.size

    companion object {
        const val TITLE = "Hasep"
        /** Game versions that carry this table. */
        const val VERSIONS = "2.0.6.PLUS.11 and later"

        /** Marker that starts the table header. */
        const val MAGIC = "HASEPSYM"

        // Header format and layout revisions this parser reads.
        const val FORMAT_VERSION = 1
        const val LAYOUT_VERSION = 1

        /** GBA cartridge ROM base address. */
        private const val ROM = 0x08000000L

        /** How many bytes from the ROM base are scanned for the magic. */
        const val SEARCH_BYTES = 0x1000

        /**
         * Parse straight from the ROM: [read] returns the bytes for (addr, len). Null when the
         * magic is absent, the format or layout is one we cannot read, or a read fails.
         */
        fun parse(read: (addr: Long, len: Int) -> ByteArray): HasepSymbols? {
            val header = runCatching { read(ROM, SEARCH_BYTES) }.getOrNull() ?: return null
            // Scan the header for the magic at 4-byte-aligned offsets.
            val magic = MAGIC.encodeToByteArray()
            // The range stops 20 bytes short of the end so the whole header fits in what was read;
            // a read under 20 bytes finds nothing.
            val at = (0..header.size - 20 step 4).firstOrNull { i ->
                magic.indices.all { header[i + it] == magic[it] }
            } ?: return null
            // Header fields, relative to the magic.
            val formatVersion = u16(header, at + 8)
            val layoutVersion = u16(header, at + 10)
            val dirStride = u16(header, at + 12)
            // A stride under 8 is refused so each entry keeps at least 4 name bytes ahead of its
            // 4-byte value.
            if (formatVersion != FORMAT_VERSION || dirStride < 8) return null
            // The directory follows the 20-byte header and ends at the data pointer; its length
            // must be a positive multiple of the stride and at most 64 KB.
            val dataPtr = u32(header, at + 16)
            // dataPtr is an absolute bus address, so the directory start is made absolute too:
            // magic at offset 0x100 gives 0x08000114.
            val dirStart = at + ROM + 20
            val dirLen = dataPtr - dirStart
            // For example, stride 24 and dataPtr 0x08000174 give dirLen 0x60, which is four
            // entries.
            if (dirLen <= 0 || dirLen % dirStride != 0L || dirLen > 0x10000) return null
            val directory = runCatching { read(dirStart, dirLen.toInt()) }.getOrNull() ?: return null
            val values = LinkedHashMap<String, Long>()
            var i = 0
            while (i + dirStride <= dirLen) {
                // Name fills the first stride-4 bytes and ends at its first NUL; the u32 value
                // takes the last 4 bytes of the entry.
                val end = (0 until dirStride - 4).firstOrNull { directory[i + it].toInt() == 0 } ?: (dirStride - 4)
                // Names decode as UTF-8; a repeated name overwrites the earlier value but keeps
                // its first position.
                values[directory.decodeToString(i, i + end)] = u32(directory, i + dirStride - 4)
                i += dirStride
            }
            // Any other layout revision is one this build cannot interpret.
            if (layoutVersion != LAYOUT_VERSION) return null
            return HasepSymbols(values, layoutVersion)
        }

        private fun u16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        private fun u32(b: ByteArray, i: Int): Long {
            var v = 0L
            // Masking stops sign extension, and a Long keeps values at or above 0x80000000
            // positive.
            for (k in 0..3) v = v or ((b[i + k].toLong() and 0xFF) shl (8 * k))
            return v
        }
    }
}
