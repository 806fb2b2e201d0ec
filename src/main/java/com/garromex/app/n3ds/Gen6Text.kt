package com.garromex.app.n3ds

import com.garromex.app.companion.data.Gen5Lz
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 3DS gen 6 text reader: the cart's message GARC, decoded into tables of lines.
 */
class Gen6Text private constructor(private val files: List<ByteArray>, private val layout: N3dsLayout) {
    /**
     * Each table is decoded on first access only.
     */
    val species by lazy { lines(layout.speciesFile) }
    val moves by lazy { lines(layout.movesFile) }
    val items by lazy { lines(layout.itemsFile) }
    val abilities by lazy { lines(layout.abilitiesFile) }
    val natures by lazy { lines(layout.naturesFile) }
    val types by lazy { lines(layout.typesFile) }
    val places by lazy { lines(layout.placesFile) }
    val categories by lazy { lines(layout.categoriesFile) }

    // line breaks flattened to single spaces so the stored text stays one plain paragraph
    private fun flowed(text: String): String =
        text.replace('\n', ' ').replace(Regex(" +"), " ").trim()

    private val itemDescriptions by lazy { lines(layout.itemDescriptionsFile) }
    private val moveDescriptions by lazy { lines(layout.moveDescriptionsFile) }

    /**
     * Ids of zero or below, and ids past the table, give an empty string.
     */
    fun itemDescription(id: Int): String = if (id <= 0) "" else flowed(itemDescriptions.getOrNull(id).orEmpty())
    fun moveDescription(id: Int): String = if (id <= 0) "" else flowed(moveDescriptions.getOrNull(id).orEmpty())

    /** Pokédex text for [species]; [second] reads the file after the layout's dex text file. */
    fun dexText(species: Int, second: Boolean): String = if (layout.dexTextFile < 0) "" else
        flowed(lines(layout.dexTextFile + if (second) 1 else 0).getOrNull(species).orEmpty())

    /**
     * A file index outside the archive gives an empty list, not an error.
     */
    fun lines(file: Int): List<String> = files.getOrNull(file)?.let { textLines(it) } ?: emptyList()

    companion object {
        const val SPECIES = 80
        const val MOVES = 13
        const val ITEMS = 96
        const val ABILITIES = 34
        const val TYPES = 17
        const val NATURES = 47
        const val PLACES = 72

        /** Text archive path for [language] in the XY layout. */
        fun archiveFor(language: Int): String = N3dsLayout.XY.textArchive(language)

        /** Single-letter code for [language], or null if unknown. */
        fun languageLetter(language: Int): Char? = when (language) {
            // Any value not listed, including 6, has no letter.
            1 -> 'J'; 2 -> 'E'; 3 -> 'F'; 4 -> 'I'; 5 -> 'D'; 7 -> 'S'; 8 -> 'K'; 9 -> 'C'
            else -> null
        }

        private val cache = HashMap<String, Gen6Text>()

        /** Reads and unpacks the text archive for [language] from the cart's RomFS,
         *  memoized per file+size+language. */
        fun load(cart: File, language: Int, layout: N3dsLayout = N3dsLayout.XY): Gen6Text? = synchronized(cache) {
            val key = "${cart.absolutePath}:${cart.length()}:$language"
            // A failed read or a rejected archive gives null and is not cached, so the next call
            // retries.
            cache[key] ?: runCatching {
                RomFs(cart).use { rom ->
                    rom.read(layout.textArchive(language))?.let { Gen6Text(garcFiles(it), layout) }
                }
            }.getOrNull()?.also { cache[key] = it }
        }

        // LZ11-compressed data (first byte 0x11) is decompressed; anything else passes through
        fun unlz(f: ByteArray): ByteArray =
            if (f.isNotEmpty() && f[0] == 0x11.toByte()) Gen5Lz.decompress(f) ?: ByteArray(0) else f

        /**
         * Packed container: a u16 entry count at offset 2, then little-endian u32
         * offsets from offset 4; entry i spans offset i to offset i + 1.
         * Entries with bad bounds decode to empty.
         */
        fun packed(f: ByteArray): List<ByteArray> {
            if (f.size < 8) return emptyList()
            val l = littleEndian(f)
            val count = l.getShort(2).toInt() and 0xFFFF
            // The header needs count + 1 offsets from offset 4; for example, count 3 needs 20
            // bytes.
            if ((count + 1) * 4 + 4 > f.size) return emptyList()
            return (0 until count).map { i ->
                val start = l.getInt(4 + i * 4)
                // The end of entry i is the start of entry i + 1.
                val end = l.getInt(8 + i * 4)
                if (start < 0 || end > f.size || end < start) ByteArray(0) else f.copyOfRange(start, end)
            }
        }

        private fun littleEndian(b: ByteArray) = ByteBuffer.wrap(b)
            .order(ByteOrder.LITTLE_ENDIAN)

        /** GARC archive → one blob per file (the first variant of each). */
        fun garcFiles(blob: ByteArray): List<ByteArray> {
            val l = littleEndian(blob)
            fun u32(o: Int) = l.getInt(o)
            fun tag(o: Int) = String(blob, o, 4, Charsets.US_ASCII)

            // A failed require throws, and load() turns that into null.
            require(tag(0) == "CRAG") { "not a GARC" }
            val headerSize = u32(4)
            val dataOffset = u32(16)
            require(tag(headerSize) == "OTAF")
            // The FATB section starts at the FATO start plus the FATO size stored 4 bytes into it.
            val fatOffset = headerSize + u32(headerSize + 4)
            require(tag(fatOffset) == "BTAF")
            val fileCount = u32(fatOffset + 8)
            var entry = fatOffset + 12
            // Each FATB entry is a u32 bit mask followed by 12 bytes per set bit: start, end and a
            // third word that is skipped. Start and end are relative to dataOffset.
            return List(fileCount) {
                val flags = u32(entry)
                entry += 4
                var first: ByteArray? = null
                // every set bit has an entry; only the first one is kept
                for (bit in 0 until 32) {
                    if (flags ushr bit and 1 == 0) continue
                    val start = u32(entry) + dataOffset
                    val end = u32(entry + 4) + dataOffset
                    // The cursor moves past every set bit's entry, even after the first is kept,
                    // so the next mask is read from the right place.
                    entry += 12
                    if (first == null) first = blob.copyOfRange(start, end)
                }
                // A mask with no bits set yields an empty file.
                first ?: ByteArray(0)
            }
        }

        // 16-bit strings under a rolling XOR key; a 0x10 unit starts a control
        // sequence whose length is the next unit, skipped whole; 0 ends a string
        fun textLines(f: ByteArray): List<String> {
            if (f.size < 16) return emptyList()
            val l = littleEndian(f)
            val count = l.getShort(2).toInt() and 0xFFFF
            val tableStart = l.getInt(12)
            var key = 0x7C89
            return List(count) { i ->
                val item = tableStart + 4 + i * 8
                // Items start 4 bytes past tableStart and are 8 bytes each: a u32 text offset
                // relative to tableStart, then a u16 unit count.
                val textStart = tableStart + l.getInt(item)
                val unitCount = l.getShort(item + 4).toInt() and 0xFFFF
                var lineKey = key
                val units = IntArray(unitCount) { j ->
                    (l.getShort(textStart + j * 2).toInt() and 0xFFFF) xor lineKey.also {
                        // The key rotates left 3 bits within 16 bits, e.g. 0x8001 becomes 0x000C.
                        lineKey = (lineKey shl 3 or (lineKey ushr 13)) and 0xFFFF
                    }
                }
                // The key advances for every line regardless of its length.
                key += 0x2983
                key = key and 0xFFFF
                val out = StringBuilder()
                var j = 0
                while (j < units.size) {
                    when (val u = units[j]) {
                        0 -> break
                        // This skips the marker, the length unit and the length units. With 0x10
                        // at unit 4 and length 2, decoding resumes at unit 8. A missing length
                        // unit counts as 0.
                        0x10 -> j += 1 + (units.getOrElse(j + 1) { 0 })
                        else -> out.append(u.toChar())
                    }
                    j++
                }
                out.toString()
            }
        }
    }
}
