/*
 * Locates known names in ROM text in one pass and answers where each is stored. scan sets the
 * shared romLanguage for its duration, so key, romNorm and wordBytes all use the chosen alphabet.
 * It streams the ROM in chunks, compacts each chunk to its normalised letters and tests
 * three-letter heads against a bitset before comparing whole keys. The result keeps up to eight
 * offsets per key; at, holds and keyAt answer lookups from it, and readsAt re-checks one offset
 * against ROM using the same normalisation.
 */
package com.garromex.app.companion.data

/**
 * Where known names are stored in a Gen3 ROM, found by one streamed scan
 * of its text. Names are matched in a normalised form: each text byte is
 * mapped through [norm], where -1 means the byte is no letter.
 */
class RomNames private constructor(
    // Offsets of each found key, at most eight per key.
    private val found: Map<String, IntArray>,
    private val norm: IntArray,
) {

    /** null when the name has no key. */
    fun has(name: String): Boolean? = key(name)?.let { it in found }

    /**
     * Takes a key already produced by key, not a raw name.
     */
    fun holds(key: String) = key in found

    /** The stored name starting at [offset], or null. */
    fun keyAt(offset: Int): String? = byOffset[offset]

    private val byOffset: Map<Int, String> by lazy {
        // Built on first use from found, mapping each recorded offset back to its key.
        HashMap<Int, String>().also { m -> for ((k, offs) in found) for (o in offs) m[o] = k }
    }

    /** Every offset [key] is stored at, empty when it is not. */
    fun at(key: String): IntArray = found[key] ?: IntArray(0)

    /** Whether [key] reads from [romOffset] through its terminator — the pin test. */
    fun readsAt(reader: MemoryReader, romOffset: Long, key: String): Boolean {
        // A failed read counts as no match.
        val d = runCatching { reader.readCoreMemory(0x0800_0000L + romOffset, key.length * 2 + 4) }.getOrNull() ?: return false
        var i = 0
        for (b in d) {
            val c = norm[b.toInt() and 0xFF]
            // Bytes normalised to -1 are skipped, so a stored name with spacing or punctuation
            // still matches its key.
            if (c < 0) continue
            // After all key letters, the next kept byte must normalise to 0xFF, as the scan also
            // requires; running out of bytes first gives false.
            if (i == key.length) return c == 0xFF
            if (c != key[i].code) return false
            i++
        }
        return false
    }

    companion object {
        /**
         * The normalised form a stored name is matched by, or null when it
         * has no letter or is not a name the Gen3 charset can spell in at
         * least three bytes.
         */
        fun key(name: String): String? {
            if (name.none { it.isLetter() }) return null
            // For example, "Mr. Mime" becomes MrMime and "Nidoran♀" becomes NidoranF before
            // encoding.
            val clean = buildString {
                for (c in name) when (c) {
                    // Spacing and punctuation are dropped; accented E and the
                    // gender symbols become plain letters.
                    ' ', '\'', '\u2019' -> {}
                    'é', 'É' -> append('E')
                    '♀' -> append('F')
                    '♂' -> append('M')
                    '.', '-', '\u3000' -> {}
                    else -> append(c)
                }
            }
            val bytes = Gen3Text.encode(clean) ?: return null
            // Fewer than three encoded bytes cannot form the three-letter head the scan indexes
            // by.
            if (bytes.size < 3) return null
            val n = romNorm()
            // Each byte is mapped through the same table the scan applies to ROM text, so the key
            // depends on romLanguage at the time of the call.
            return String(CharArray(bytes.size) { n[bytes[it].toInt() and 0xFF].toChar() })
        }

        /**
         * Outside J, four bytes fold onto the codes of E, F and M, the letters key writes for é, ♀
         * and ♂, and four bytes are dropped. In J, only 0x00 is dropped.
         */
        private fun romNorm(): IntArray = Gen3Text.foldTable().also { norm ->
            if (romLanguage != 'J') {
                val e = Gen3Text.encode("E")!![0].toInt() and 0xFF
                norm[0x06] = e; norm[0x1B] = e
                norm[0xB6] = Gen3Text.encode("F")!![0].toInt() and 0xFF
                norm[0xB5] = Gen3Text.encode("M")!![0].toInt() and 0xFF
                // These bytes count as no letter.
                for (b in intArrayOf(0xAE, 0xAD, 0xB4, 0x00)) norm[b] = -1
            } else {
                norm[0x00] = -1
            }
        }

        /** Normalised bytes that count as inside a word; a match must not directly follow one. */
        private fun wordBytes(): BooleanArray = BooleanArray(256) {
            // Tested against normalised values. prev starts at 0xFF, which lies outside every
            // range here, so a name at the very start of ROM is not rejected.
            if (romLanguage == 'J') {
                it in 0x01..0xA0
            } else {
                it in 0xBB..0xD4 || it in 0xA1..0xAA
            }
        }

        /**
         * Streams [size] bytes of ROM once, accepting only matches that
         * start a word and end at a terminator.
         */
        fun scan(reader: MemoryReader, size: Long, keys: Collection<String>, lang: Char = 'E'): RomNames {
            val saved = romLanguage
            // Any language other than J scans as E, and the finally restores the previous value
            // even when a read throws.
            romLanguage = if (lang == 'J') 'J' else 'E'
            try { return scanAs(reader, size, keys) } finally { romLanguage = saved }
        }

        private fun scanAs(reader: MemoryReader, size: Long, keys: Collection<String>): RomNames {
            // Keys under three letters cannot be indexed by a head, so they are dropped.
            val list = keys.distinct().filter { it.length >= 3 }
            if (list.isEmpty() || size <= 0) return RomNames(emptyMap(), romNorm())

            val heads = HashMap<Int, MutableList<String>>()
            // One bit per 24-bit head: a miss costs a single array load.
            val pairs = LongArray(1 shl 18)
            for (k in list) {
                val id = head(k[0].code, k[1].code, k[2].code)
                // id ushr 6 picks the Long, and the Long shift uses only id's low six bits, so
                // each 24-bit head has its own bit.
                pairs[id ushr 6] = pairs[id ushr 6] or (1L shl id)
                heads.getOrPut(id) { ArrayList(1) } += k
            }
            val maxLen = list.maxOf { it.length }
            val norm = romNorm()
            val word = wordBytes()
            // At most eight offsets are kept per key.
            val found = HashMap<String, IntArray>()
            var prev = 0xFF
            var tailGap = false
            val chunk = 1 shl 20
            var base = 0L
            while (base < size) {
                val n = minOf(chunk.toLong(), size - base).toInt()
                // Read past the chunk so names starting near its end can be
                // matched in full.
                val d = reader.readCoreMemory(0x0800_0000L + base, minOf(maxLen * 4L + 8, size - base - n).toInt().let { n + it })
                val gi = IntArray(d.size)
                val starts = BooleanArray(d.size)
                val starts2 = IntArray(d.size)
                var gn = 0
                var boundary = 0
                // Whether a non-letter byte came since the last letter.
                var gap = tailGap
                // Compacts the chunk: gi holds only normalised letters, starts marks letters
                // preceded by a skipped byte, and starts2 keeps each letter's byte position for
                // the recorded offset.
                for (j in d.indices) {
                    val c = norm[d[j].toInt() and 0xFF]
                    if (c >= 0) {
                        starts[gn] = gap
                        starts2[gn] = j
                        gi[gn++] = c
                        gap = false
                    } else gap = true
                    // boundary counts the letters lying in the chunk proper, before the overlap.
                    if (j == n - 1) { boundary = gn; tailGap = gap }
                }
                for (i in 0 until boundary) {
                    val prevByte = if (i == 0) prev else gi[i - 1]
                    // A letter that follows a word byte with no skipped byte between them is
                    // inside a word and cannot start a match. At i == 0, the last letter of the
                    // previous chunk is consulted through prev.
                    if (!starts[i] && word[prevByte]) continue
                    if (i + 3 > gn) continue
                    val id = head(gi[i], gi[i + 1], gi[i + 2])
                    if (((pairs[id ushr 6] ushr (id and 63)) and 1L) == 0L) continue
                    for (k in heads.getValue(id)) {
                        // The value right after the key must be 0xFF, and the bound is checked
                        // against gn so that value lies within what was read.
                        if (i + k.length >= gn || gi[i + k.length] != 0xFF) continue
                        val prior = found[k]
                        if (prior != null && prior.size >= 8) continue
                        var j = 3
                        // The first three letters already matched through the head, so comparison
                        // resumes at index 3.
                        while (j < k.length && gi[i + j] == k[j].code) j++
                        if (j == k.length) found[k] = (prior ?: IntArray(0)) + (base + starts2[i]).toInt()
                    }
                }
                // Carries the chunk's last letter into the next chunk's word test; a chunk without
                // letters leaves prev unchanged.
                if (boundary > 0) prev = gi[boundary - 1]
                base += n
            }
            return RomNames(found, norm)
        }

        private fun head(a: Int, b: Int, c: Int) = (a shl 16) or (b shl 8) or c
    }
}
