/*
 * Reads Pokédex entries, front pictures and item descriptions for Gen 2 cartridges straight out of
 * the ROM byte array in Gen1Dex.rom. It finds them through the per-game Gen2DexTables address sets
 * defined at the bottom, and off turns each bank-and-address pair into a file offset. Text comes
 * through one of three decoders: byte-per-character text with optional bank-0 dictionary words
 * (text and dictionary), packed text interpreted by PackedRun with control-code words from
 * packedWords, and Polished Crystal strings with inline huffman runs (polishedString). Most
 * decoded text goes through flow, which joins the decoder's line breaks into one paragraph. The
 * only mutable shared state is packedWordsFor, which caches the control-code words for the last
 * ROM array it was built for, and the polishedDexes map, which is guarded by its lock.
 */
package com.garromex.app.companion.data

import kotlin.math.roundToInt

/**
 * Gold/Silver/Crystal's Pokédex data, read out of the cartridge.
 */
object Gen2Dex {

    /**
     * The separator every decoder writes for a page end or line-break code; flow splits on exactly
     * this character, so both must agree.
     */
    private const val BREAK = "\n"

    // The packed words last decoded, with the ROM they were read from.
    @Volatile
    private var packedWordsFor: Pair<ByteArray, Map<Int, String>>? = null

    /**
     * Masking with 0xFF turns Kotlin's signed bytes -128..-1 into 128..255.
     */
    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
    /**
     * Little-endian: bytes 0x34, 0x12 at o and o+1 give 0x1234.
     */
    private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)

    // A banked address as a ROM offset; bank 0 is used as is.
    private fun off(bank: Int, addr: Int) =
        if (bank != 0) addr - 0x4000 + bank * 0x4000 else addr

    // ---- character tables ----

    /** The default Gen 2 character map. */
    private val CHARS: Map<Int, String> = buildMap {
        // Uppercase letters fill 0x80..0x99 and lowercase 0xA0..0xB9, so 0x82 decodes to "C" and
        // 0xA2 to "c".
        for (i in 0..25) { put(0x80 + i, ('A' + i).toString()); put(0xA0 + i, ('a' + i).toString()) }
        // Digits occupy 0xF6..0xFF, so 0xF9 decodes to "3".
        for (i in 0..9) put(0xF6 + i, ('0' + i).toString())
        // The line codes 0x4E, 0x4F, 0x51 and 0x55 become newlines so that flow sees line ends. An
        // entry of "" decodes the same as a missing key, because every lookup falls back to "".
        putAll(mapOf(
            0x7F to " ", 0x9A to "(", 0x9B to ")", 0x9C to ":", 0x9D to ";",
            0x9E to "[", 0x9F to "]", 0xD0 to "", 0xD1 to "", 0xD2 to "",
            0xD3 to "", 0xD4 to "", 0xD5 to "", 0xD6 to "", 0xE0 to "'",
            0xE3 to "-", 0xE6 to "?", 0xE7 to "!", 0xE8 to ".", 0xE9 to "&",
            0xEA to "", 0xEF to "", 0xF0 to "", 0xF1 to "", 0xF2 to ".",
            0xF3 to "/", 0xF4 to ",", 0xF5 to "", 0x54 to "", 0x75 to "",
            0x56 to "\u2026\u2026", 0x5B to "", 0x5C to "", 0x5D to "TRAINER",
            0x5E to "ROCKET", 0x4A to "",
            0xE1 to "", 0xE2 to "", 0x1F to " ", 0x22 to " ",
            0x4E to "\n", 0x4F to "\n", 0x55 to "\n", 0x51 to "\n",
            0xC0 to "", 0xC1 to "", 0xC2 to "", 0xC3 to "", 0xC4 to "",
            0xC5 to "", 0xBA to "",
        ))
    }

    // The European ROMs' character tables: CHARS without 0xBA..0xDF, plus the
    // Gen 1 charset's codes in 0xBA..0xE5.
    private val CHARS_DF: Map<Int, String> by lazy { europeChars(Gen1Charset.DF) }
    /**
     * Italian and Spanish share one table; lazy builds each table only when a ROM of that language
     * is first decoded.
     */
    private val CHARS_IS: Map<Int, String> by lazy { europeChars(Gen1Charset.IS) }
    /**
     * With Map plus, the right-hand entries win. So 0xBA..0xDF come only from the Gen 1 set, while
     * for 0xE0..0xE5 the Gen 1 set's characters replace those from CHARS wherever it defines them.
     */
    private fun europeChars(set: Gen1Charset): Map<Int, String> =
        CHARS.filterKeys { it !in 0xBA..0xDF } +
            set.chars.filterKeys { it in 0xBA..0xE5 }

    /** The active table for the ROM's language. */
    private fun dexChars(): Map<Int, String> = when (romLanguage) {
        'F' -> CHARS_DF
        'I', 'S' -> CHARS_IS
        else -> CHARS
    }

    // ---- reading text ----

    /**
     * Words that keep the hyphen before them when a line break splits a
     * compound ("evolved", "like").
     */
    private val COMPOUND_ENDS = setOf(
        "type", "like", "colored", "shaped", "bodied", "white", "strike",
        "covered", "pitched", "hard", "evolved", "smelling",
        "level", "lowering", "boost", "filled",
    )

    /**
     * Join the lines of a dex text into flowing text. Lines are joined with a
     * space, except after a hyphen that follows a letter when the next line
     * starts lowercase: then the line is joined on directly, and the hyphen is
     * dropped unless the word after it is one of [COMPOUND_ENDS].
     */
    internal fun flow(raw: String): String {
        // Accumulates the joined paragraph; its last characters decide how the next line is
        // attached.
        val sb = StringBuilder()
        // Splitting on '\n' treats page breaks and line-break codes alike as line ends.
        for (line in raw.split('\n')) {
            // Collapses runs of spaces and trims each line, so "  big   fire " becomes "big fire".
            val l = line.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
            // Blank lines, such as two breaks in a row, are skipped and leave no double space.
            if (l.isEmpty()) continue
            if (sb.isEmpty()) { sb.append(l); continue }
            // Requiring at least two characters keeps the later sb[length - 2] lookup in range
            // when the text so far is a lone "-".
            val hyphen = sb.isNotEmpty() && sb.length >= 2 && sb[sb.length - 1] == '-'
            // Example: "fire-" followed by "type Pokémon" keeps its hyphen, because "type" is in
            // COMPOUND_ENDS, giving "fire-type Pokémon". "evo-" followed by "lution" gives
            // "evolution".
            if (hyphen && sb[sb.length - 2].isLetter() && l[0].isLowerCase()) {
                // A hyphen between letters breaking a word. Drop the dash
                // unless the word it joins is a real compound ("type", "like").
                val next = l.takeWhile { it.isLetter() }
                // Only the leading letters count, so "like," still matches "like".
                if (next !in COMPOUND_ENDS) sb.setLength(sb.length - 1)
                sb.append(l)
            } else {
                // Every other case, including a hyphen followed by an uppercase letter or a digit,
                // joins with a single space.
                sb.append(' ').append(l)
            }
        }
        return sb.toString()
    }

    /**
     * Decode plain text at [o] until [pages] 0x50 terminators (at most 400
     * bytes), expanding the dictionary words in [words], then flow it.
     */
    private fun text(rom: ByteArray, o: Int, pages: Int = 1, words: Map<Int, Int> = emptyMap()): String {
        // Collects characters from the outer text and from any dictionary words it expands.
        val sb = StringBuilder()
        // Recursive so that a dictionary word may itself contain words; past depth 4 a word byte
        // is printed as a plain character instead, which ends any cycle.
        fun read(o: Int, pages: Int, depth: Int) {
            var p = o
            var pg = pages
            // The 400-byte cap counts per call, so each nested word read gets its own budget.
            var n = 0
            // Stops at the end of the ROM as well as at the byte cap.
            while (p < rom.size && n++ < 400) {
                val b = u8(rom, p++)
                when (b) {
                    // With pages = 2, the first 0x50 writes a BREAK and the second ends the read;
                    // with pages = 1, the first 0x50 ends it.
                    0x50 -> { if (--pg <= 0) break; sb.append(BREAK) }
                    in words -> if (depth < 4) read(words[b]!!, 1, depth + 1) else sb.append(dexChars()[b] ?: "")
                    else -> sb.append(dexChars()[b] ?: "")
                }
            }
        }
        // Starts at depth 0, so nesting may go four words deep.
        read(o, pages, 0)
        // The raw text keeps the decoder's breaks until flow joins them.
        return flow(sb.toString())
    }

    /**
     * The word dictionary at the tables' text dictionary: entry w - 0x16 is a
     * three-byte long pointer to the text of word byte w.
     */
    private fun dictionary(rom: ByteArray, t: Gen2DexTables): Map<Int, Int> {
        // Without a textDict no codes are words, and text decodes every byte through the character
        // table.
        val td = t.textDict ?: return emptyMap()
        val base = off(td.first, td.second)
        val words = HashMap<Int, Int>()
        // Entry w sits at base + (w - 0x16) * 3: a bank byte followed by a little-endian address.
        // For example, w = 0x20 reads its entry at base + 30.
        for (w in 0x16..0x5F) {
            if (w == 0x1F) continue // a space
            // The terminator
            if (w == 0x50) continue
            val e = base + (w - 0x16) * 3
            val addr = u16(rom, e + 1)
            // Only words held in bank 0 are used.
            if (u8(rom, e) == 0 && addr < 0x4000) words[w] = addr
        }
        return words
    }

    /**
     * The words behind the packed text's control codes 0x44..0x5F. A code whose
     * handler starts `push de; ld de, word; jp` (D5 11 lo hi C3) stands for the
     * text at that word, up to 16 characters.
     */
    private fun packedWords(rom: ByteArray, p: Gen2PackedText): Map<Int, String> {
        // The cache hit compares arrays by identity (===), so a new ROM array rebuilds the map
        // even if its bytes are equal. The field is @Volatile, so other threads see the latest
        // pair.
        packedWordsFor?.let { (bytes, words) -> if (bytes === rom) return words }
        // Holds one two-byte handler pointer per control code from 0x44 up.
        val base = off(p.controlChars.first, p.controlChars.second)
        val words = HashMap<Int, String>()
        for (c in 0x44..0x5F) {
            val handler = u16(rom, base + (c - 0x44) * 2)
            // The bound keeps all five pattern bytes (D5, 11, lo, hi, C3) below 0x4000, so the
            // handler address can be read as a file offset.
            if (handler + 5 < 0x4000 && u8(rom, handler) == 0xD5 && u8(rom, handler + 1) == 0x11 &&
                u8(rom, handler + 4) == 0xC3
            ) {
                // The operand of ld de is the word's address, stored little-endian.
                val addr = u16(rom, handler + 2)
                if (addr < 0x4000) {
                    val sb = StringBuilder()
                    var q = addr
                    // Reads at most 16 bytes, stopping early at a 0x50 terminator, which is
                    // checked before any byte is consumed.
                    while (q < addr + 16) {
                        if (u8(rom, q) == 0x50) break
                        sb.append(dexChars()[u8(rom, q++)] ?: "")
                    }
                    words[c] = sb.toString()
                }
            }
        }
        // Stores the pair in a single write, so a reader never sees words that belong to another
        // ROM.
        packedWordsFor = rom to words
        return words
    }

    /** Decode packed text at [bank]:[addr]; also returns where the text after it begins, or -1. */
    private fun packedText(rom: ByteArray, p: Gen2PackedText, bank: Int, addr: Int): Pair<String, Int> {
        // PackedRun reports bad or runaway text by throwing IllegalStateException from check or
        // error.
        val run = PackedRun(rom, p)
        run.run(bank, addr)
        val words = packedWords(rom, p)
        val sb = StringBuilder()
        for (c in run.codes) {
            // Priority order: a control-code word, then 0x5F as a line break, then the character
            // table. Because 0x5F lies inside the word range, a word found for it wins over the
            // break.
            sb.append(words[c] ?: if (c == 0x5F) BREAK else dexChars()[c] ?: "")
        }
        // run.next stays -1 unless a 0x57 was reached.
        return sb.toString() to run.next
    }

    /** Polished Crystal's characters (Gen2Art's table), one string per code; "" where none. */
    private val polishedTextChars: Array<String> by lazy {
        // Holds 256 entries so that polishedString can index any byte value without a missing-key
        // case.
        val chars = Gen2Art.chars(polished = true)
        Array(256) { chars[it]?.toString() ?: "" }
    }

    /**
     * ptrs packs each table as bank shl 16 or address, which at() unpacks into an offset.
     */
    private fun polishedEntry(t: Gen2DexTables, ptrs: IntArray, dex: Int, species: Int): DexEntry? {
        val rom = Gen1Dex.rom ?: return null
        val i = species - 1
        fun at(k: Int) = ptrs[k].let { off(it shr 16, it and 0xFFFF) }
        // Table 11 holds three bytes per species: a bank followed by a little-endian address of
        // its dex text.
        val e = at(11) + i * 3
        var p = off(u8(rom, e), u16(rom, e + 1))
        // The entry's next string; moves past it.
        fun str(): String {
            val (s, next) = polishedString(rom, p, ptrs)
            p = next
            return s
        }
        // The three strings are read in order: category, first page, second page. The pages are
        // joined by BREAK so that flow can merge them.
        val kind = str()
        val body = flow(str() + BREAK + str())
        // Table 12 holds four bytes per species: a height byte followed by a 16-bit weight.
        val size = at(12) + i * 4
        val base = at(15) + t.baseDataSize * i
        // The abilities at offsets 13 and 14 drop zeros and collapse duplicates, so (65, 65)
        // becomes [65].
        val abilities = listOf(u8(rom, base + 13), u8(rom, base + 14)).filter { it != 0 }.distinct()
        // The offset-15 ability is kept only when it is nonzero and not already one of the regular
        // abilities.
        val hidden = u8(rom, base + 15).takeIf { it != 0 && it !in abilities }
        val ratios = gen2GenderRatiosPolishedCrystal
        // The six stats are listed with the byte at offset 3 moved to the end. While
        // gen2GenderRatiosPolishedCrystal is empty, the gender value is 255 for every species.
        return DexEntry(
            dex, species, kind, u8(rom, size), u16(rom, size + 1), body,
            u8(rom, base + 6), u8(rom, base + 7),
            listOf(
                u8(rom, base), u8(rom, base + 1), u8(rom, base + 2),
                u8(rom, base + 4), u8(rom, base + 5), u8(rom, base + 3),
            ),
            abilities.map { polishedAbilityName(rom, ptrs, it) },
            hidden?.let { polishedAbilityName(rom, ptrs, it) },
            u8(rom, base + 8),
            if (species in ratios.indices) ratios[species] else 255,
            emptyList(),
        )
    }

    /**
     * Read a string of the polished ROM up to 0x52 or 0x53. A 0x5D code switches
     * to huffman-packed text (tree at [ptrs] 25, bits read high first), which
     * ends at 0x52..0x54. Returns the trimmed text and the offset after it.
     */
    private fun polishedString(rom: ByteArray, start: Int, ptrs: IntArray? = null): Pair<String, Int> {
        val out = StringBuilder()
        var p = start
        while (true) {
            val c = u8(rom, p++)
            // 0x52 and 0x53 end a plain string; p then points just past the terminator.
            if (c == 0x52 || c == 0x53) break
            // Without ptrs there is no tree, so 0x5D falls through and is printed as an ordinary
            // character.
            if (c == 0x5D && ptrs != null) {
                // The tree stores two bytes per node. A walk reads s * 2 + tree + bit until it
                // reaches a value of 0x7F or above, which is a leaf.
                val tree = ptrs[25].let { off(it shr 16, it and 0xFFFF) }
                var left = 0
                var cur = 0
                while (true) {
                    var s = 0
                    do {
                        if (left == 0) { cur = u8(rom, p++); left = 8 }
                        // Bits are taken high first: the top bit is read, then cur is shifted left
                        // and masked back to 8 bits.
                        val bit = cur shr 7 and 1
                        cur = cur shl 1 and 0xFF
                        left--
                        s = u8(rom, s * 2 + tree + bit)
                    } while (s < 0x7F)
                    // Leaves 0xEC and above shift down by 0x9F, so 0xEC becomes 0x4D.
                    if (s >= 0xEC) s -= 0x9F
                    when (s) {
                        // Returns from inside the huffman run. p is just past the last byte
                        // touched, and any unread bits in it are dropped.
                        0x52, 0x53, 0x54 -> return out.toString().trim() to p
                        else -> out.append(if (s in 0x55..0x59) BREAK else polishedTextChars[s])
                    }
                }
            }
            // Codes 0x55..0x59 become line breaks here, as they do in the huffman branch.
            out.append(if (c in 0x55..0x59) BREAK else polishedTextChars[c])
        }
        // The trim removes leading and trailing spaces and breaks.
        return out.toString().trim() to p
    }

    // String [index] of the banked pointer table at [ptrs] [k].
    private fun polishedTableText(rom: ByteArray, ptrs: IntArray, k: Int, index: Int): String {
        // The table at ptrs[k] holds two-byte pointers into its own bank, so entry index is read
        // at index * 2.
        val bank = ptrs[k] shr 16
        return polishedString(rom, off(bank, u16(rom, off(bank, ptrs[k] and 0xFFFF) + index * 2)), ptrs).first
    }

    /**
     * Table 23 holds the ability names.
     */
    private fun polishedAbilityName(rom: ByteArray, ptrs: IntArray, id: Int): String =
        polishedTableText(rom, ptrs, 23, id)

    private fun polishedItemDescription(rom: ByteArray, t: Gen2DexTables, ptrs: IntArray, id: Int): String {
        // Ids missing from itemNamesPolishedCrystal get no description.
        if (!itemNamesPolishedCrystal.containsKey(id)) return ""
        val s = when {
            // Ids 513 and up read table 21 at id - 513, so id 515 reads entry 2.
            id > 512 -> polishedTableText(rom, ptrs, 21, id - 513)
            // Ids 257..512 are machines. The item's position in tmItems indexes the move bytes of
            // table 24, and that move id minus 1 indexes table 22.
            id > 256 -> {
                val tm = t.tmItems.indexOf(id).takeIf { it >= 0 } ?: return ""
                val moves = ptrs[24].let { off(it shr 16, it and 0xFFFF) }
                polishedTableText(rom, ptrs, 22, u8(rom, moves + tm) - 1)
            }
            // Id 0 or below returns before any lookup; ids 1..256 read table 20 at id - 1.
            id < 1 -> return ""
            else -> polishedTableText(rom, ptrs, 20, id - 1)
        }
        return flow(s)
    }

    fun entry(t: Gen2DexTables, dex: Int): DexEntry? {
        val rom = Gen1Dex.rom ?: return null
        // A dex number that maps to species 0 or below has no entry.
        val species = t.speciesOf(dex).takeIf { it > 0 } ?: return null
        // Polished ROMs have their own layout and return from here.
        t.polished?.let { return polishedEntry(t, it, dex, species) }
        val (ptrBank, ptrAddr) = t.dexEntryPointers
        val i = species - 1
        // Far tables use three bytes per species, one bank byte followed by the address.
        val e = off(ptrBank, ptrAddr) + i * 3
        // The bank is one of three cases: the entry's own byte; with a first bank, one bank per 64
        // species (i = 130 gives first bank + 2); or otherwise a byte from dexEntryBanks at index
        // i shr 6.
        val bank = when {
            t.dexEntryFar -> u8(rom, e)
            t.dexEntryFirstBank >= 0 -> t.dexEntryFirstBank + (i shr 6)
            else -> u8(rom, off(t.dexEntryBanks.first, t.dexEntryBanks.second) + (i shr 6))
        }
        // Near tables hold two-byte pointers from the same base, indexed by i * 2.
        val addr = if (t.dexEntryFar) u16(rom, e + 1) else u16(rom, off(ptrBank, ptrAddr) + i * 2)
        val base = off(t.baseData.first, t.baseData.second) + t.baseDataSize * i
        val packed = t.packed
        val kind: String
        val height: Int
        val weight: Int
        val body: String
        val inches: Int?
        val pounds: Int?
        if (packed != null) {
            val (name, next) = packedText(rom, packed, bank, addr)
            // A next of -1 means no 0x57 was found, so there is no size data to locate.
            if (next < 0) return null
            // After the category come height (u16), weight (u16) and a byte giving the first
            // page's length, five bytes in all.
            val o = off(bank, next)
            kind = flow(name)
            height = u16(rom, o)
            weight = u16(rom, o + 2)
            // page is still a banked address; the second page starts at page plus that length
            // byte.
            val page = next + 5
            body = flow(
                packedText(rom, packed, bank, page).first + BREAK +
                    packedText(rom, packed, bank, page + u8(rom, o + 4)).first
            )
            inches = null
            pounds = null
        } else {
            val start = off(bank, addr)
            var end = start
            // Walks to the 0x50 that ends the category name; the size data follows it.
            while (u8(rom, end) != 0x50) end++
            val words = dictionary(rom, t)
            // With pages = 1, the category decode stops at the same 0x50.
            kind = text(rom, start, words = words)
            // Metric layout: a height byte at end+1, a u16 weight at end+2, and a two-page body at
            // end+4.
            if (t.metricBody) {
                height = u8(rom, end + 1)
                weight = u16(rom, end + 2)
                body = text(rom, end + 4, 2, words)
                inches = null
                pounds = null
            } else {
                // Feet and inches written as ftii, pounds as a plain number.
                val feet = u16(rom, end + 1)
                pounds = u16(rom, end + 3)
                // The value is read as ftii: 507 gives 5 * 12 + 7 = 67 inches.
                inches = feet / 100 * 12 + feet % 100
                // 67 inches gives 67 * 2.54 / 10 = 17.02, which rounds to 17.
                height = (inches * 2.54 / 10).roundToInt()
                // 132 pounds gives 132 * 0.45359237 = 59.87, which rounds to 60.
                weight = (pounds * 0.45359237).roundToInt()
                body = text(rom, end + 5, 2, words)
            }
        }
        // The stats come from base+1..6 with base+4 moved last. The types are at 7 and 8. The
        // abilities are empty and there is no hidden ability.
        return DexEntry(
            dex, species, kind, height, weight, body, u8(rom, base + 7), u8(rom, base + 8),
            listOf(
                u8(rom, base + 1), u8(rom, base + 2), u8(rom, base + 3),
                u8(rom, base + 5), u8(rom, base + 6), u8(rom, base + 4),
            ),
            emptyList(), null, u8(rom, base + 9), u8(rom, base + 13), emptyList(), inches, pounds,
        )
    }

    /** The front picture of [species] as 56x56 ARGB pixels, or null. */
    fun frontPixels(t: Gen2DexTables, species: Int, shiny: Boolean = false): IntArray? {
        val rom = Gen1Dex.rom ?: return null
        // A species with dex number 0 is not in this game's dex.
        if (t.dexOf(species) == 0) return null
        t.polished?.let { ptrs ->
            fun at(k: Int) = ptrs[k].let { off(it shr 16, it and 0xFFFF) }
            val i = species - 1
            // Two sizes to a byte, the first in the high nibble.
            val b = u8(rom, at(14) + i / 2)
            val size = if (i % 2 == 0) b shr 4 else b and 0xF
            // Table 13 uses seven-byte entries, whose first three bytes are the bank and address
            // of the compressed front picture.
            val e = at(13) + i * 7
            val tiles = Gen2Lz.decompress(rom, off(u8(rom, e), u16(rom, e + 1)), polished = true) ?: return null
            // Table 2 holds eight palette bytes per species, indexed by species rather than i:
            // normal at +0, shiny at +4.
            return placePic(rom, tiles, size, at(2) + species * 8 + (if (shiny) 4 else 0))
        }
        val baseData = off(t.baseData.first, t.baseData.second)
        val i = species - 1
        // The picture size is the low nibble of base-data byte 17.
        val size = u8(rom, baseData + t.baseDataSize * i + 17) and 0xF
        if (size !in 1..7) return null
        // Unown reads the start of its own pointer table instead of a per-species entry.
        val ptr = if (species == t.unown) {
            off(t.unownPicPointers.first, t.unownPicPointers.second)
        } else {
            // Six bytes per species; only the bank byte and the address after it are read.
            off(t.picPointers.first, t.picPointers.second) + i * 6
        }
        val fixes = t.picBankFixes
        val bank = when {
            // picBankDirect is checked first, so when it is set the fix table is ignored.
            t.picBankDirect -> u8(rom, ptr)
            fixes != null -> {
                // Pairs of (stored bank, real bank), ended by 0xFF.
                var b = u8(rom, ptr)
                var f = off(fixes.first, fixes.second)
                // A stored bank with no matching pair is used unchanged.
                while (u8(rom, f) != 0xFF) {
                    if (u8(rom, f) == b) {
                        b = u8(rom, f + 1)
                        break
                    }
                    f += 2
                }
                b
            }
            else -> {
                val banks = off(t.picsBanks.first, t.picsBanks.second)
                // The stored byte indexes the bank table after subtracting (the table's first byte
                // - 0x36). When that first byte is 0x36, the index is the stored byte itself.
                u8(rom, u8(rom, ptr) + banks - (u8(rom, banks) - 0x36))
            }
        }
        // A failed decompression leaves the species without a picture.
        val tiles = Gen2Lz.decompress(rom, off(bank, u16(rom, ptr + 1))) ?: return null
        return placePic(rom, tiles, size, off(t.palettes.first, t.palettes.second) + species * 8 + (if (shiny) 4 else 0))
    }

    /**
     * Lay out [size] x [size] 2bpp tiles, column by column, centred across and
     * at the bottom of a 56x56 canvas, coloured with the two palette colours at
     * [pal] between transparent and black.
     */
    private fun placePic(rom: ByteArray, tiles: ByteArray, size: Int, pal: Int): IntArray? {
        // Sizes outside 1..7 would not fit the 7-tile canvas.
        if (size !in 1..7) return null
        val count = size * size
        // Each 8x8 2bpp tile takes 16 bytes, so size 5 needs 400.
        if (tiles.size < count * 16) return null
        fun color(k: Int): Int {
            // A 5-bit channel widened to 8 bits.
            fun ch(v: Int): Int {
                val c = v and 0x1F
                // Copying the top three bits into the bottom widens 31 to 255 and keeps 0 at 0.
                return (c shr 2) or (c shl 3)
            }
            val c = u16(rom, pal + k * 2)
            // The colour is 15-bit little-endian: red in the low five bits, then green, then blue.
            // It is packed as ARGB with full alpha.
            return (ch(c) shl 16) or (0xFF shl 24) or (ch(c shr 5) shl 8) or ch(c shr 10)
        }
        // Colour index 0 is fully transparent, 1 and 2 come from the palette, and 3 is opaque
        // black.
        val colors = intArrayOf(0, color(0), color(1), 0xFF shl 24)
        val out = IntArray(56 * 56)
        // For size 5: left = 3 / 2 * 8 = 8 and top = 2 * 8 = 16, so the 40-pixel picture ends at
        // row 56.
        val left = (8 - size) / 2 * 8
        val top = (7 - size) * 8
        for (tile in 0 until count) {
            // Tiles run column by column: tile / size is the column and tile % size the row.
            val col = tile / size
            val row = tile % size
            for (y in 0 until 8) {
                // Each pixel row has two bytes, the low bitplane then the high bitplane. Bit 7 is
                // the leftmost pixel.
                val lo = u8(tiles, tile * 16 + y * 2)
                val hi = u8(tiles, tile * 16 + y * 2 + 1)
                for (x in 0 until 8) {
                    val s = 7 - x
                    out[(top + row * 8 + y) * 56 + left + col * 8 + x] =
                        colors[(lo shr s and 1) or ((hi shr s and 1) shl 1)]
                }
            }
        }
        return out
    }

    fun itemDescription(t: Gen2DexTables, id: Int): String {
        val rom = Gen1Dex.rom ?: return ""
        val polished = t.polished
        if (polished != null) {
            // Any exception from the polished reader yields an empty description.
            return runCatching { polishedItemDescription(rom, t, polished, id) }.getOrDefault("")
        }
        return runCatching {
            // runCatching is inline, so the return "" statements inside it leave itemDescription
            // itself.
            val (bank, addr) = if (id >= t.firstTm) {
                val tm = t.tmItems.indexOf(id).takeIf { it >= 0 } ?: return ""
                // The machine's move id comes from the tmHmMoves byte at the item's position in
                // tmItems; its description pointer is at index move - 1.
                val move = u8(rom, off(t.tmHmMoves.first, t.tmHmMoves.second) + tm)
                val (b, a) = t.moveDescriptions
                b to u16(rom, off(b, a) + (move - 1) * 2)
            } else {
                // Ids outside 1..lastItem have no description.
                if (id !in 1..t.lastItem) return ""
                val (b, a) = t.itemDescriptions
                b to u16(rom, off(b, a) + (id - 1) * 2)
            }
            val packed = t.packed
            // Packed ROMs decode through PackedRun; the others use byte text with the ROM's
            // dictionary, if it has one.
            if (packed != null) flow(packedText(rom, packed, bank, addr).first)
            else text(rom, off(bank, addr), words = dictionary(rom, t))
        }.getOrDefault("")
    }

    /** Runs packed text, gathering its character codes and following its jumps and calls. */
    private class PackedRun(private val rom: ByteArray, private val p: Gen2PackedText) {
        /**
         * Counts every loop step across all nested runs, so the limits cover the whole text.
         */
        private var steps = 0
        /**
         * Character codes in reading order, read by packedText once run returns.
         */
        val codes = ArrayList<Int>()

        // Where the text after a 0x57 begins, or -1.
        var next = -1

        /**
         * Bank 0 may only be read at 0x0000..0x3FFF and other banks at 0x4000..0x7FFF; anything
         * else throws.
         */
        private fun byte(bank: Int, addr: Int): Int {
            check(if (bank == 0) addr in 0 until 0x4000 else addr in 0x4000 until 0x8000) { "text left its bank" }
            val o = if (bank != 0) addr - 0x4000 + bank * 0x4000 else addr
            check(o < rom.size) { "text past the ROM" }
            return rom[o].toInt() and 0xFF
        }

        /**
         * Throws after 6000 steps or 1200 codes, which ends any loop of jumps or calls.
         */
        private fun tick() {
            if (++steps >= 6000 || codes.size >= 1200) error("runaway text")
        }

        fun run(bank: Int, start: Int, depth: Int = 0) {
            // Calls may nest at most eight deep.
            check(depth < 8) { "text nested too deep" }
            var pos = start
            while (true) {
                tick()
                val c = byte(bank, pos)
                when {
                    // 0x50 between runs ends this level of text; a nested call then returns to its
                    // caller.
                    c == 0x50 -> return
                    // 0x03 starts huffman data at the next byte. The run resumes where the huffman
                    // data stopped, unless that data reached 0x57.
                    c == 0x03 -> {
                        val (n, done) = huffman(bank, pos + 1)
                        pos = n
                        if (done) return
                    }
                    c == 0x01 -> {
                        // An inline routine (ld a,[nn]; and 4; ld hl,nn; ret z;
                        // ld hl,nn; ret): go on at the first hl.
                        check(
                            byte(bank, pos + 1) == 0xFA && byte(bank, pos + 4) == 0xE6 &&
                                byte(bank, pos + 5) == 0x04 && byte(bank, pos + 6) == 0x21 &&
                                byte(bank, pos + 9) == 0xC8 && byte(bank, pos + 10) == 0x21 &&
                                byte(bank, pos + 13) == 0xC9
                        ) { "unknown code in text" }
                        // Continues at the first ld hl operand (bytes 7 and 8, little-endian) in
                        // the same bank.
                        val lo = byte(bank, pos + 7)
                        pos = byte(bank, pos + 8) shl 8 or lo
                    }
                    // Codes 0x00 and 0x02 are not supported and throw.
                    c < 0x04 -> error("text command $c")
                    c < 0x44 -> {
                        // A call: address high byte from the code, then low byte,
                        // then bank; the bank's top bit ends the text afterwards.
                        val target = byte(bank, pos + 1) or ((c + 60) shl 8)
                        val b = byte(bank, pos + 2)
                        pos += 3
                        // The low seven bits of the bank byte select the bank.
                        run(b and 0x7F, target, depth + 1)
                        if (b and 0x80 != 0) return
                    }
                    else -> {
                        // A literal run: this byte and those after it are kept until 0x50, which
                        // returns to the outer loop instead of ending the text.
                        var b = c
                        pos++
                        while (b != 0x50) {
                            tick()
                            // 0x57 records the address just after it in next and ends the run; the
                            // 0x57 itself is not kept.
                            if (b == 0x57) {
                                next = pos
                                return
                            }
                            codes.add(b)
                            b = byte(bank, pos++)
                        }
                    }
                }
            }
        }

        /** Decode huffman-packed text; returns where it stopped and whether it ended with 0x57. */
        private fun huffman(bank: Int, start: Int): Pair<Int, Boolean> {
            var pos = start
            var left = 0
            var cur = 0
            // Reads one bit, high bit first, fetching a new byte when the current one runs out.
            fun bit(): Int {
                if (left == 0) {
                    cur = byte(bank, pos++)
                    left = 8
                }
                left--
                return cur shr left and 1
            }
            // Builds an n-bit number high bit first; bits(4) reading 1, 0, 1, 1 gives 11.
            fun bits(n: Int): Int {
                var v = 0
                for (k in 0 until n) v = v shl 1 or bit()
                return v
            }
            val tree = Gen2Dex.off(p.tree.first, p.tree.second)
            while (true) {
                tick()
                var c = 0
                do {
                    // Node values below 0x70 are inner nodes, and the walk continues from node c.
                    c = Gen2Dex.u8(rom, c * 2 + tree + bit())
                } while (c < 0x70)
                // Leaf mapping: 0x78..0x7B subtract 0x20, giving 0x58..0x5B. 0x7D reads a 4-bit
                // index into rareChars. 0x7C reads a 6-bit value for rare. 0xBC..0xCF subtract
                // 0x78, giving 0x44..0x57. All other leaves stay unchanged.
                if (c >= 0x78) {
                    if (c < 0x7C) {
                        c -= 0x20
                    } else if (c == 0x7D) {
                        c = Gen2Dex.u8(rom, Gen2Dex.off(p.rareChars.first, p.rareChars.second) + bits(4))
                    } else if (c == 0x7C) {
                        c = rare(bits(6))
                    } else if (c >= 0xBC && c < 0xD0) {
                        c -= 0x78
                    }
                }
                // 0x50 ends only the huffman data; run carries on from the next whole byte.
                if (c == 0x50) return pos to false
                if (c == 0x57) {
                    next = pos
                    return pos to true
                }
                codes.add(c)
            }
        }

        // A rare character: eight (count, first code) ranges, indexed in turn.
        private fun rare(value: Int): Int {
            // For example, value 10 with counts 8 and 5: 10 is not below 8, so v becomes 2; 2 is
            // below 5, so the result is the second range's byte - 5 + 2.
            val base = Gen2Dex.off(p.rareRanges.first, p.rareRanges.second)
            var v = value
            for (k in 0 until 8) {
                val count = Gen2Dex.u8(rom, k * 2 + base)
                if (v < count) return (Gen2Dex.u8(rom, k * 2 + base + 1) - count + v) and 0xFF
                v -= count
            }
            // A value past the total of all eight counts throws.
            error("rare character $value")
        }
    }
}

/**
 * Has the same value as the 0x36 that frontPixels subtracts in its bank-table lookup.
 */
private const val PICS_FIX = 0x36

/*
 * The Gen 2 TM item lists, the Prism and Polished Crystal dex orders and Polished Crystal's gender
 * ratios are not in the tree. The tables below read them when this file loads, so they are empty
 * (not lateinit): no machine is named, and the Prism and Polished Crystal dexes list no species.
 */
val gen2TmItemsCrystal = IntArray(0)
val gen2TmItemsCrystalLegacy = IntArray(0)
val gen2TmItemsPrism = IntArray(0)
/**
 * indexOf finds nothing in this empty array, so polishedItemDescription returns "" for ids
 * 257..512.
 */
val gen2TmItemsPolishedCrystal = IntArray(0)
val gen2DexOrderPrism = IntArray(0)
val gen2DexOrderPolishedCrystal = IntArray(0)
val gen2GenderRatiosPolishedCrystal = IntArray(0)

/**
 * Each pair is a bank and an address. controlChars sits in bank 0, where packedWords reads its
 * handler pointers as file offsets.
 */
val PRISM_TEXT = Gen2PackedText(
    tree = 0x35 to 0x4E9A,
    rareChars = 0x35 to 0x4F74,
    rareRanges = 0x35 to 0x4F84,
    controlChars = 0x00 to 0x301C,
)

/**
 * Without dexEntryFar, dexEntryFirstBank or picBankFixes set here, the branches entry and
 * frontPixels take depend on Gen2DexTables' defaults for those fields.
 */
val GEN2_DEX_CRYSTAL = Gen2DexTables(
    baseData = 0x14 to 0x5424,
    dexEntryPointers = 0x11 to 0x4378,
    dexEntryBanks = 0x11 to 0x4351,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51D4,
    palettes = 0x02 to 0x68CE,
    itemDescriptions = 0x72 to 0x4987,
    tmHmMoves = 0x04 to 0x567A,
    moveDescriptions = 0x0B to 0x4B52,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    evosAttacks = 0x10 to 0x65B1,
)

/**
 * With dexEntryFar, each three-byte entry carries its own bank, so entry never reads the
 * dexEntryBanks address.
 */
val GEN2_DEX_CRYSTAL_LEGACY = Gen2DexTables(
    baseData = 0x14 to 0x5449,
    dexEntryPointers = 0x11 to 0x43CD,
    dexEntryBanks = 0x11 to 0x43CD,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51F9,
    palettes = 0x02 to 0x6C83,
    itemDescriptions = 0x72 to 0x498C,
    tmHmMoves = 0x04 to 0x567A,
    moveDescriptions = 0x0B to 0x4E9A,
    firstTm = 0xC1,
    tmItems = gen2TmItemsCrystalLegacy,
    dexEntryFar = true,
)

/**
 * Dex text banks start at 0x68 and advance one per 64 species. Picture banks are remapped through
 * the fix pairs at the same address as picsBanks.
 */
val GEN2_DEX_GOLD_SILVER = Gen2DexTables(
    baseData = 0x14 to 0x5B0B,
    dexEntryPointers = 0x11 to 0x4360,
    dexEntryBanks = 0x11 to 0x4360,
    picPointers = 0x12 to 0x4000,
    unownPicPointers = 0x1F to 0x4000,
    picsBanks = 0x14 to 0x5878,
    palettes = 0x02 to 0x6D3D,
    itemDescriptions = 0x6E to 0x4000,
    tmHmMoves = 0x04 to 0x5A66,
    moveDescriptions = 0x6D to 0x4000,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    dexEntryFirstBank = 0x68,
    picBankFixes = 0x14 to 0x5878,
    evosAttacks = 0x10 to 0x67BD,
)

/**
 * The other tables derive from this one through copy, changing only the fields they name.
 */
val POKEDEX_CRYSTAL = PokedexTables(
    0L, 0L, 0L, 0L, 0L, 0L, 0L,
    speciesCount = 252,
    nationalCount = 251,
    gen1 = null,
    gen2 = GEN2_DEX_CRYSTAL,
)

/**
 * Changes only the Gen 2 address set.
 */
val POKEDEX_CRYSTAL_LEGACY = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_LEGACY,
)

/**
 * metricBody makes entry read a height byte, a u16 weight and the body at end+4.
 */
val GEN2_DEX_CRYSTAL_DE = Gen2DexTables(
    baseData = 0x14 to 0x540E,
    dexEntryPointers = 0x11 to 0x436C,
    dexEntryBanks = 0x11 to 0x4346,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51BE,
    palettes = 0x02 to 0x68CE,
    itemDescriptions = 0x72 to 0x4979,
    tmHmMoves = 0x04 to 0x5671,
    moveDescriptions = 0x0B to 0x4B55,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    metricBody = true,
)

/**
 * This starts from POKEDEX_CRYSTAL_DE, so the metric units, the '.' separator, the empty category
 * suffix and metricBody carry over. Only five addresses change, and each keeps its fixed bank.
 */
private fun crystalEuDex(
    baseData: Int,
    picsBanks: Int,
    itemDescriptions: Int,
    tmHmMoves: Int,
    moveDescriptions: Int,
) = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_CRYSTAL_DE.copy(
        baseData = 0x14 to baseData,
        picsBanks = 0x14 to picsBanks,
        itemDescriptions = 0x72 to itemDescriptions,
        tmHmMoves = 0x04 to tmHmMoves,
        moveDescriptions = 0x0B to moveDescriptions,
    ),
)

/**
 * Top-level vals initialise in file order, so this must stay above the crystalEuDex calls that
 * copy it. Below them it would still be null when they run.
 */
val POKEDEX_CRYSTAL_DE = POKEDEX_CRYSTAL.copy(
    categorySuffix = "",
    metric = true,
    gen2 = GEN2_DEX_CRYSTAL_DE,
    decimalPoint = '.',
)

/**
 * The arguments are baseData, picsBanks, itemDescriptions, tmHmMoves and moveDescriptions, in that
 * order.
 */
val POKEDEX_CRYSTAL_FR = crystalEuDex(0x5417, 0x51C7, 0x49CC, 0x5679, 0x4B60)
val POKEDEX_CRYSTAL_IT = crystalEuDex(0x5433, 0x51E3, 0x49CC, 0x5679, 0x4B66)
val POKEDEX_CRYSTAL_ES = crystalEuDex(0x542D, 0x51DD, 0x49C3, 0x568D, 0x4B5B)

/**
 * Gold and Silver share one address set.
 */
val POKEDEX_GOLD = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_GOLD_SILVER,
)

val POKEDEX_SILVER = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_GOLD_SILVER,
)

/**
 * Uses the Gold/Silver bank scheme (first bank 0x68, fix pairs) with the metric size layout.
 */
val GEN2_DEX_GOLD_SILVER_DE = Gen2DexTables(
    baseData = 0x14 to 0x5B00,
    dexEntryPointers = 0x11 to 0x4354,
    dexEntryBanks = 0x11 to 0x4354,
    picPointers = 0x12 to 0x4000,
    unownPicPointers = 0x1F to 0x4000,
    picsBanks = 0x14 to 0x586D,
    palettes = 0x02 to 0x6D3D,
    itemDescriptions = 0x6E to 0x4000,
    tmHmMoves = 0x04 to 0x5A5D,
    moveDescriptions = 0x6D to 0x4000,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    dexEntryFirstBank = 0x68,
    picBankFixes = 0x14 to 0x586D,
    metricBody = true,
)

/**
 * The German Gold and Silver take the German Crystal's units and formatting.
 */
val POKEDEX_GOLD_DE = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_DE,
)

val POKEDEX_SILVER_DE = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_DE,
)

/**
 * picsBanks and picBankFixes always get the same address here, as in the German table. Everything
 * else comes from GEN2_DEX_GOLD_SILVER_DE, including its item and move description addresses.
 */
private fun goldSilverEuDex(baseData: Int, picBankFixes: Int, tmHmMoves: Int) = GEN2_DEX_GOLD_SILVER_DE.copy(
    baseData = 0x14 to baseData,
    picsBanks = 0x14 to picBankFixes,
    tmHmMoves = 0x04 to tmHmMoves,
    picBankFixes = 0x14 to picBankFixes,
)

/**
 * The arguments are baseData, the shared picsBanks/picBankFixes address, and tmHmMoves.
 */
private val GEN2_DEX_GOLD_SILVER_FR = goldSilverEuDex(0x5B10, 0x587D, 0x5A65)
private val GEN2_DEX_GOLD_SILVER_IT = goldSilverEuDex(0x5B19, 0x5886, 0x5A65)
private val GEN2_DEX_GOLD_SILVER_ES = goldSilverEuDex(0x5B19, 0x5886, 0x5A79)

/**
 * Each European Gold or Silver takes the German Crystal's formatting with its own address set.
 */
val POKEDEX_GOLD_FR = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_FR,
)

val POKEDEX_SILVER_FR = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_FR,
)

val POKEDEX_GOLD_IT = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_IT,
)

val POKEDEX_SILVER_IT = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_IT,
)

val POKEDEX_GOLD_ES = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_ES,
)

val POKEDEX_SILVER_ES = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_ES,
)

/**
 * textDict points into bank 0, so text expands dictionary words for this ROM.
 */
val GEN2_DEX_CRYSTAL_CLEAR_V2_6_0 = Gen2DexTables(
    baseData = 0x14 to 0x5698,
    dexEntryPointers = 0x15 to 0x7E03,
    dexEntryBanks = 0x15 to 0x7DDC,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x542D,
    palettes = 0x02 to 0x6A2C,
    itemDescriptions = 0x72 to 0x49D1,
    tmHmMoves = 0x04 to 0x4F8F,
    moveDescriptions = 0x0B to 0x4EA0,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    textDict = 0x00 to 0x11FF,
)

// Same tables as v2.6.0 except for the move descriptions.
val GEN2_DEX_CRYSTAL_CLEAR_V2_5_11 = Gen2DexTables(
    baseData = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.baseData,
    dexEntryPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.dexEntryPointers,
    dexEntryBanks = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.dexEntryBanks,
    picPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.picPointers,
    unownPicPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.unownPicPointers,
    picsBanks = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.picsBanks,
    palettes = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.palettes,
    itemDescriptions = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.itemDescriptions,
    tmHmMoves = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.tmHmMoves,
    moveDescriptions = 0x0B to 0x4E80,
    firstTm = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.firstTm,
    tmItems = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.tmItems,
    textDict = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.textDict,
)

/**
 * Only the address set differs from Crystal.
 */
val POKEDEX_CRYSTAL_CLEAR_V2_6_0 = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0,
)

val POKEDEX_CRYSTAL_CLEAR_V2_5_11 = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_CLEAR_V2_5_11,
)

/**
 * The text is packed (PRISM_TEXT) and base data entries are 0x18 bytes. Picture banks are read
 * directly. unown = 0 means no species from 1 up takes the Unown pointer path.
 */
val GEN2_DEX_PRISM = Gen2DexTables(
    baseData = 0x14 to 0x5A0E,
    dexEntryPointers = 0x02 to 0x7B1B,
    dexEntryBanks = 0x00 to 0x081D,
    picPointers = 0x17 to 0x4000,
    unownPicPointers = 0x17 to 0x4000,
    picsBanks = 0x17 to 0x4000,
    palettes = 0x02 to 0x4C84,
    itemDescriptions = 0x11 to 0x4AF9,
    tmHmMoves = 0x04 to 0x53A4,
    moveDescriptions = 0x0B to 0x5704,
    firstTm = 0x101,
    tmItems = gen2TmItemsPrism,
    packed = PRISM_TEXT,
    dexOrder = gen2DexOrderPrism,
    baseDataSize = 0x18,
    picBankDirect = true,
    unown = 0,
    lastItem = 0xFD,
)

/**
 * Reports 255 species and 253 national entries, with metric units and '.' as the decimal point.
 */
val POKEDEX_PRISM = POKEDEX_CRYSTAL.copy(
    categorySuffix = "Pok\u00e9mon",
    metric = true,
    speciesCount = 255,
    nationalCount = 253,
    gen2 = GEN2_DEX_PRISM,
    decimalPoint = '.',
)

/**
 * Holds one PokedexTables per ROM SHA-1, built on first request.
 */
private val polishedDexes = HashMap<String, PokedexTables>()
/**
 * All access to polishedDexes happens under this lock.
 */
private val polishedDexesLock = Any()

/**
 * Returns null when Gen2Art has no addresses for this hash; otherwise getOrPut under the lock
 * builds the tables once per hash.
 */
fun polishedCrystalPokedex(sha1: String): PokedexTables? = synchronized(polishedDexesLock) {
    val addrs = Gen2Art.polishedCrystalAddrs[sha1] ?: return null
    polishedDexes.getOrPut(sha1) {
        // Each entry packs the bank in the high 16 bits and the address in the low 16 bits.
        fun at(i: Int) = (addrs[i] shr 16) to (addrs[i] and 0xffff)
        // entry, frontPixels and itemDescription all branch on polished first and read through
        // addrs, so for these ROMs they never use the address fields set here.
        val tables = Gen2DexTables(
            baseData = at(15),
            dexEntryPointers = at(11),
            dexEntryBanks = at(11),
            picPointers = at(13),
            unownPicPointers = at(13),
            picsBanks = at(13),
            palettes = at(2),
            itemDescriptions = at(11),
            tmHmMoves = at(11),
            moveDescriptions = at(11),
            firstTm = 0x101,
            tmItems = gen2TmItemsPolishedCrystal,
            dexOrder = gen2DexOrderPolishedCrystal,
            baseDataSize = 34,
            unown = 0,
            polished = addrs,
        )
        // The dex count follows gen2DexOrderPolishedCrystal, so it always matches the order list.
        POKEDEX_CRYSTAL.copy(
            categorySuffix = "Pok\u00e9mon",
            metric = true,
            speciesCount = 292,
            nationalCount = gen2DexOrderPolishedCrystal.size,
            gen2 = tables,
            decimalPoint = '.',
        )
    }
}

/**
 * True when either a Gen 1 or a Gen 2 table set is present.
 */
val PokedexTables.gameBoy: Boolean
    get() = gen1 != null || gen2 != null

// Picture gaps for specific species, per game.
private val GEN2_PICTURE_GAPS: Map<GameKind, Map<Int, IntArray>> = mapOf(
    GameKind.GOLD to mapOf(
        5 to intArrayOf(43, 28),
        6 to intArrayOf(39, 30, 42, 24, 36, 25),
        26 to intArrayOf(42, 20, 33, 20),
        78 to intArrayOf(36, 32),
        85 to intArrayOf(34, 17, 25, 16, 32, 22),
        148 to intArrayOf(39, 20),
        239 to intArrayOf(43, 42),
    ),
    GameKind.SILVER to mapOf(
        5 to intArrayOf(42, 27),
        6 to intArrayOf(33, 29, 6, 21, 3, 25, 6, 25, 2, 29),
        19 to intArrayOf(36, 31),
        26 to intArrayOf(29, 16),
        85 to intArrayOf(30, 18, 18, 25),
        141 to intArrayOf(48, 29, 25, 34),
    ),
    GameKind.CRYSTAL to mapOf(
        5 to intArrayOf(45, 27),
        6 to intArrayOf(39, 30, 42, 24, 36, 25),
        26 to intArrayOf(43, 20, 34, 20),
        141 to intArrayOf(48, 29, 25, 34),
        239 to intArrayOf(43, 42),
    ),
)

/**
 * Looks up the game first, then the species; gives null when either has no entry.
 */
fun gen2PictureGaps(game: GameKind, species: Int): IntArray? =
    GEN2_PICTURE_GAPS[game]?.get(species)
