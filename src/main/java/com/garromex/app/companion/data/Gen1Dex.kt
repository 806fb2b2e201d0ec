package com.garromex.app.companion.data

import kotlin.math.roundToInt

internal object Gen1Dex {
    private const val MEW = 151

    /** The loaded ROM. */
    @Volatile
    var rom: ByteArray? = null

    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
    /**
     * Little-endian: the byte at o is the low half.
     */
    private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)

    /**
     * Decodes one 0x50-terminated Gen 1 string; 0x5F ends it with '.'. Leading zero bytes are
     * skipped and runs of spaces collapse to one.
     */
    private fun text(rom: ByteArray, start: Int, c: Map<Int, String>): String {
        val s = StringBuilder()
        var i = start
        while (i < rom.size && i < start + 400) {
            val ch = u8(rom, i++)
            when (ch) {
                0x5F -> { s.append('.'); break }
                0x50 -> break
                else -> if (ch != 0 || s.isNotEmpty()) s.append(c[ch] ?: "")
            }
        }
        return s.toString().split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Whether a string at [start] reaches its terminator within 400 bytes using only
     * characters the charset knows.
     */
    private fun readable(rom: ByteArray, start: Int, c: Map<Int, String>): Boolean {
        var i = start
        while (i < rom.size && i < start + 400) {
            val ch = u8(rom, i++)
            when (ch) {
                0x50, 0x5F -> return true
                else -> if (ch !in c) return false
            }
        }
        return false
    }

    private fun baseStatsOff(t: Gen1DexTables, dex: Int): Int {
        if (dex == MEW) t.mewBaseStats?.let { return off(it.first, it.second) }
        return off(t.baseStats.first, t.baseStats.second) + t.baseStatsSize * (dex - 1)
    }

    private fun internalOf(t: Gen1DexTables, dex: Int): Int =
        t.entryInternal[dex] ?: t.internalToDex.indexOfFirst { it == dex }

    private fun listed(t: Gen1DexTables, dex: Int) =
        dex in 1..t.dexCount && (t.listed?.contains(dex) ?: true)

    /** The PokéDex entry rendered from the ROM, or null when it isn't available. */
    fun entry(t: Gen1DexTables, dex: Int): DexEntry? {
        val rom = rom ?: return null
        if (!listed(t, dex)) return null
        val c = t.charset.chars

        val text: String
        val e: Int
        val dexText = t.dexEntryData
        if (dexText != null) {
            // The categories are one list of terminated strings, the entries a fixed 8-byte array.
            val catMap = t.categoryMapping ?: return null
            val catList = t.categoryStrings!!
            var cat = off(catList.first, catList.second)
            // The mapping byte is the category's position in the list. Skip that many
            // 0x50-terminated strings to reach it.
            repeat(u8(rom, off(catMap.first, catMap.second) + dex - 1)) {
                do { val ch = u8(rom, cat++) } while (ch != 0x50)
            }
            text = text(rom, cat, c)
            e = off(dexText.first, dexText.second) + (dex - 1) * 8
        } else {
            val index = internalOf(t, dex)
            if (index <= 0) return null
            val ptrs = t.dexEntryPointers
            // Two-byte pointers indexed by internal index minus one, resolved in the table's own
            // bank.
            var d = off(ptrs.first, u16(rom, off(ptrs.first, ptrs.second) + (index - 1) * 2))
            val str = d
            while (u8(rom, d) != 0x50) d++
            // With inline text, refuse anything that doesn't read as text.
            text = if (t.inlineText && !readable(rom, str, c)) "" else text(rom, str, c)
            // The height and weight fields start right after the category's terminator.
            e = d + 1
        }
        val heightFt = u8(rom, e); val heightIn = u8(rom, e + 1)
        // The metric layout has one height byte followed by a two-byte weight, so weightKg
        // overlaps heightIn. Only the fields matching t.metric are used.
        val weightLb = u16(rom, e + 2); val weightKg = u16(rom, e + 1)
        // Skips the height and weight fields: three bytes in metric, four otherwise.
        var p = e + (if (t.metric) 3 else 4)

        // Otherwise the description sits behind a far-text pointer.
        val species = when {
            t.inlineText -> if (readable(rom, p, c)) text(rom, p, c) else ""
            // A far-text reference is the marker byte, a 16-bit address, then the bank byte.
            u8(rom, p) == t.textFar -> text(rom, off(u8(rom, p + 3), u16(rom, p + 1)), c)
            else -> ""
        }

        var s = baseStatsOff(t, dex)
        // Offsets 1-5 are the five stats, 6-7 the types, 8 the catch rate, and 11-12 the pic
        // pointer.
        fun stat(i: Int) = u8(rom, s + i)
        return DexEntry(
            number = dex, nationalNumber = dex, category = text,
            heightCm = if (t.metric) heightFt else heightCm(heightFt, heightIn),
            weightHg = if (t.metric) weightKg else (weightLb * 0.45359237).roundToInt(),
            description = species,
            type1 = stat(6), type2 = stat(7),
            stats = listOf(stat(1), stat(2), stat(3), stat(4), stat(5)),
            abilities = emptyList(), catchRate = stat(8),
            eggCycles = -1, eggGroups = emptyList(),
            heightInches = if (t.metric) null else heightFt * 12 + heightIn,
            weightLb = if (t.metric) null else weightLb,
        )
    }

    private fun heightCm(ft: Int, inches: Int) = ((ft * 12 + inches) * 2.54 / 10).roundToInt()

    fun frontPixels(t: Gen1DexTables, dex: Int): IntArray? {
        val rom = rom ?: return null
        if (!listed(t, dex)) return null
        val s = baseStatsOff(t, dex)
        val pointer = u16(rom, s + 11)
        val forcedBank = if (t.rawPicBankOffset >= 0) u8(rom, s + t.rawPicBankOffset) else 0
        // A nonzero raw bank means the graphic is stored as uncompressed tiles.
        if (forcedBank != 0) return rawPic(t, rom, dex, off(forcedBank, pointer))
        val bank = if (t.picBankOffset >= 0) {
            u8(rom, s + t.picBankOffset)
        } else {
            val index = internalOf(t, dex)
            if (index <= 0) return null
            when {
                // The fossil has its own bank.
                index == t.fossilKabutops -> t.fossilKabutopsBank
                // Mew with its own base stats has its own pic bank.
                dex == MEW && t.mewBaseStats != null -> t.mewPicsBank
                else -> t.picsBank + t.picsBankBreaks.count { index >= it }
            }
        }
        val pic = Gen1Pic.decompress(rom, off(bank, pointer)) ?: return null

        // Colour the 2-bit pixels with the species' palette and place them on a 56x56 grid,
        // bottom-aligned and horizontally centred.
        val palette = colors(t, rom, dex)
        val out = IntArray(56 * 56)
        // Integer division: width 5 gives (8-5)/2 = 1 tile, an 8-pixel offset. Height 5 gives yo =
        // 16.
        val xo = (8 - pic.widthTiles) / 2 * 8
        val yo = (7 - pic.heightTiles) * 8
        for (y in 0 until pic.heightTiles * 8) for (x in 0 until pic.widthTiles * 8) {
            val v = pic.pixels[y * 8 * pic.widthTiles + x]
            val px = xo + x; val py = yo + y
            if (px in 0 until 56 && py in 0 until 56) out[py * 56 + px] = palette[v]
        }
        return out
    }

    private fun colors(t: Gen1DexTables, rom: ByteArray, dex: Int): IntArray {
        // Indexed by dex itself, with no minus-one offset. Each set is four two-byte colours.
        val set = u8(rom, off(t.monsterPalettes.first, t.monsterPalettes.second) + dex)
        val o = off(t.cgbPalettes.first, t.cgbPalettes.second) + set * 8
        return IntArray(4) { i ->
            if (i == 0) 0
            else {
                val c = u16(rom, o + i * 2)
                // 15-bit colour: red in bits 0-4, green 5-9, blue 10-14, each scaled so 31 becomes
                // 255.
                val r = (c and 0x1F) * 255 / 31
                val g = ((c shr 5) and 0x1F) * 255 / 31
                val b = ((c shr 10) and 0x1F) * 255 / 31
                (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }

    /** A 7x7-tile uncompressed graphic, read in column-major tile order. */
    private fun rawPic(t: Gen1DexTables, rom: ByteArray, dex: Int, o: Int): IntArray? {
        // 49 tiles of 16 bytes, 784 in all.
        if (o < 0 || o + 7 * 7 * 16 > rom.size) return null
        val palette = colors(t, rom, dex)
        val out = IntArray(56 * 56)
        for (tile in 0 until 49) {
            // Tiles fill columns top to bottom: tile 8 lands at x 8, y 8.
            val tx = (tile / 7) * 8; val ty = (tile % 7) * 8
            for (row in 0 until 8) {
                val off = o + tile * 16 + row * 2
                val lo = u8(rom, off); val hi = u8(rom, off + 1)
                for (col in 0 until 8) {
                    val bit = 7 - col
                    // Shifts and masks apply left to right, so the hi plane supplies bit 1 and lo
                    // bit 0.
                    out[(ty + row) * 56 + tx + col] = palette[((hi shr bit) and 1 shl 1) or ((lo shr bit) and 1)]
                }
            }
        }
        return out
    }

    /**
     * Bank 0 offsets are used as-is. Banked ones map the 0x4000-0x7FFF window into the file, so
     * bank 3 with 0x4A00 gives 0xCA00.
     */
    private fun off(bank: Int, addr: Int) = if (bank == 0) addr else addr - 0x4000 + bank * 0x4000
}
