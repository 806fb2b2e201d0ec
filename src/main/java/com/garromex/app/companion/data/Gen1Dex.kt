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
        t.entrySlot[dex] ?: t.internalToDex.indexOfFirst { it == dex }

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
            val ptrs = t.dexEntries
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
            national = dex, species = dex, category = text,
            heightDm = if (t.metric) heightFt else heightDm(heightFt, heightIn),
            weightHg = if (t.metric) weightKg else (weightLb * 0.45359237).roundToInt(),
            description = species,
            type1 = stat(6), type2 = stat(7),
            baseStats = listOf(stat(1), stat(2), stat(3), stat(4), stat(5)),
            abilities = emptyList(), catchRate = stat(8),
            // Gen 1 has no genders (nor egg cycles): -1.
            genderRatio = -1, eggGroups = emptyList(),
            heightIn = if (t.metric) null else heightFt * 12 + heightIn,
            weightLbs10 = if (t.metric) null else weightLb,
        )
    }

    private fun heightDm(ft: Int, inches: Int) = ((ft * 12 + inches) * 2.54 / 10).roundToInt()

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
                dex == MEW && t.mewBaseStats != null -> t.mewPicBank
                else -> t.picBank + t.picBankLimits.count { index >= it }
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
        val set = u8(rom, off(t.monPalettes.first, t.monPalettes.second) + dex)
        val o = off(t.superPalettes.first, t.superPalettes.second) + set * 8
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

/*
 * Holds the per-game table sets for first-generation dex reading and two functions that use them.
 * Each table set is a copy of the Yellow base (or of a set derived from it), so a variant lists
 * only the fields that differ and inherits the rest down the copy chain. The PokedexTables values
 * pair a table set with dex sizes and unit formatting. readGen1PokedexState reads the owned and
 * seen flag bytes through a MemoryReader and turns set bits into dex numbers. gen1PictureGaps
 * returns per-species arrays for Red/Blue and Yellow, except for three table sets that always get
 * null.
 */

/**
 * Root of every copy chain below: any field a variant does not override comes from here.
 */
val GEN1_DEX_YELLOW =
  Gen1DexTables(
    baseStats = 14 to 0x43DE,
    dexEntries = 16 to 0x450B,
    monPalettes = 28 to 0x6921,
    superPalettes = 28 to 0x6AF9,
    picBank = 9,
    picBankLimits = intArrayOf(0x1F, 0x4A, 0x74, 0x99),
    fossilKabutops = 0xB6,
    fossilKabutopsBank = 11,
    internalToDex = gen1InternalToDexYellow,
    owned = 54006L,
    seen = 54025L,
    evosMoves = 14 to 0x71E5,
    tmMoves = 4 to 0x632D,
  )

/**
 * Keeps Yellow's baseStats, picBank, picBankLimits, fossil fields and internalToDex, and adds the
 * mewBaseStats and mewPicBank pair.
 */
private val GEN1_DEX_RED =
  GEN1_DEX_YELLOW.copy(
    dexEntries = 16 to 0x447E,
    monPalettes = 28 to 0x65C8,
    superPalettes = 28 to 0x6660,
    owned = 54007L,
    seen = 54026L,
    mewBaseStats = 1 to 0x425B,
    mewPicBank = 1,
    evosMoves = 14 to 0x705C,
    tmMoves = 4 to 0x7773,
  )

val GEN1_DEX_RED_GEN2_GRAPHICS =
  GEN1_DEX_RED.copy(
    superPalettes = 47 to 0x4000,
    iconBank = 27,
  )

val GEN1_DEX_SHIN_RED =
  GEN1_DEX_RED.copy(
    dexEntries = 16 to 0x452F,
    monPalettes = 28 to 0x6718,
    superPalettes = 28 to 0x67B0,
    mewBaseStats = 14 to 0x5446,
    iconBank = 27,
    evosMoves = 14 to 0x6EC9,
    tmMoves = 4 to 0x795B,
  )

val GEN1_DEX_YELLOW_GEN2_GRAPHICS =
  GEN1_DEX_YELLOW.copy(
    monPalettes = 28 to 0x6995,
    superPalettes = 66 to 0x4000,
    iconBank = 27,
    evosMoves = 14 to 0x721C,
  )

/**
 * Clears evosMoves and tmMoves and reads dex text from its own name, measure and text tables, so
 * dexEntries is zeroed rather than inherited.
 */
private val GEN1_DEX_PURE_RED =
  GEN1_DEX_YELLOW.copy(
    baseStats = 44 to 0x6445,
    dexEntries = 0 to 0,
    monPalettes = 28 to 0x6435,
    superPalettes = 28 to 0x6565,
    internalToDex = gen1InternalToDexPureRgb,
    owned = wramx(1, 54015),
    seen = wramx(1, 54034),
    charset = Gen1Charset.PURE,
    altPicBank = 35,
    iconBank = 27,
    dexNames = 16 to 0x4859,
    dexMeasures = 16 to 0x4D2F,
    dexTexts = 16 to 0x4DC6,
    dexTextBank = 21,
    evosMoves = null,
    tmMoves = null,
  )

private val GEN1_DEX_YELLOW_LEGACY =
  GEN1_DEX_YELLOW.copy(
    baseStats = 59 to 0x5272,
    dexEntries = 16 to 0x46D3,
    monPalettes = 28 to 0x68B5,
    superPalettes = 28 to 0x6A8D,
    evosMoves = null,
    tmMoves = null,
  )

private val GEN1_DEX_YELLOW_DE =
  GEN1_DEX_YELLOW.copy(
    dexEntries = 16 to 0x4507,
    monPalettes = 28 to 0x6900,
    superPalettes = 28 to 0x6AD8,
    owned = 54011L,
    seen = 54030L,
    metric = true,
    charset = Gen1Charset.DF,
    evosMoves = null,
    tmMoves = null,
  )

/**
 * Inherits metric, the DF charset, owned and seen, and the cleared move tables from the German
 * set.
 */
private val GEN1_DEX_YELLOW_FR = GEN1_DEX_YELLOW_DE.copy(dexEntries = 16 to 0x4508, monPalettes = 28 to 0x68F2, superPalettes = 28 to 0x6ACA)

private val GEN1_DEX_YELLOW_IT =
  GEN1_DEX_YELLOW_DE.copy(
    dexEntries = 16 to 0x450D,
    monPalettes = 28 to 0x6961,
    superPalettes = 28 to 0x6B39,
    charset = Gen1Charset.IS,
  )

/**
 * Keeps the Italian dexEntries and IS charset, and changes only the two palette pairs.
 */
private val GEN1_DEX_YELLOW_ES = GEN1_DEX_YELLOW_IT.copy(monPalettes = 28 to 0x6911, superPalettes = 28 to 0x6AE9)

private val GEN1_DEX_RED_DE =
  GEN1_DEX_RED.copy(
    dexEntries = 16 to 0x447A,
    monPalettes = 28 to 0x65A2,
    superPalettes = 28 to 0x663A,
    owned = 54012L,
    seen = 54031L,
    metric = true,
    charset = Gen1Charset.DF,
    evosMoves = null,
    tmMoves = null,
  )

private val GEN1_DEX_RED_FR = GEN1_DEX_RED_DE.copy(dexEntries = 16 to 0x447C, monPalettes = 28 to 0x6599, superPalettes = 28 to 0x6631)

private val GEN1_DEX_RED_IT =
  GEN1_DEX_RED_DE.copy(
    dexEntries = 16 to 0x4480,
    monPalettes = 28 to 0x6608,
    superPalettes = 28 to 0x66A0,
    charset = Gen1Charset.IS,
  )

private val GEN1_DEX_RED_ES = GEN1_DEX_RED_IT.copy(monPalettes = 28 to 0x65B8, superPalettes = 28 to 0x6650)

/**
 * Widens the dex to 252 entries over 29 flag bytes, which is 232 bits (indices 0 to 231); number
 * 252 is moved by flagSlot to index 230 so it fits, and seenLastByte supplies the last seen byte
 * from its own address.
 */
private val GEN1_DEX_BROWN =
  GEN1_DEX_RED.copy(
    baseStats = 63 to 0x4336,
    dexEntries = 16 to 0x6C20,
    monPalettes = 28 to 0x7250,
    superPalettes = 125 to 0x4000,
    internalToDex = gen1InternalToDexBrown,
    owned = 54416L,
    seen = 54017L,
    mewBaseStats = null,
    mewPicBank = 0,
    evosMoves = null,
    tmMoves = null,
    dexCount = 252,
    flagBytes = 29,
    seenLastByte = 54016L,
    listed = speciesNamesBrown.keys,
    flagSlot = mapOf(252 to 231),
    entrySlot = mapOf(252 to 237),
    extraBank = 27,
  )

/**
 * Starts from Red but changes picBankLimits, fossilKabutopsBank and the Mew pair, and sets
 * altDexLayout.
 */
private val GEN1_DEX_GREEN_LANDAR =
  GEN1_DEX_RED.copy(
    baseStats = 14 to 0x4000,
    dexEntries = 16 to 0x445E,
    monPalettes = 28 to 0x6A1E,
    superPalettes = 28 to 0x6AB6,
    picBankLimits = intArrayOf(0x1F, 0x4A, 0x75, 0x9A),
    fossilKabutopsBank = 13,
    owned = 53883L,
    seen = 53902L,
    metric = true,
    charset = Gen1Charset.GREEN_EN,
    mewBaseStats = 1 to 0x4200,
    mewPicBank = 1,
    evosMoves = 14 to 0x7427,
    tmMoves = 4 to 0x6276,
    altDexLayout = true,
  )

/**
 * Kanto's 151 species, all in the national dex; Brown has 252.
 */
val POKEDEX_YELLOW =
  PokedexTables(
    0L,
    0L,
    0L,
    0L,
    0L,
    0L,
    0L,
    speciesCount = 151,
    nationalCount = 151,
    gen2 = null,
    gen1 = GEN1_DEX_YELLOW,
  )

/**
 * Shared base for the metric variants: metric on, '.' as decimal separator.
 */
private val POKEDEX_YELLOW_METRIC =
  POKEDEX_YELLOW.copy(
    metric = true,
    decimalPoint = '.',
  )

val POKEDEX_YELLOW_DE = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_YELLOW_DE)

val POKEDEX_YELLOW_FR = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_YELLOW_FR)

val POKEDEX_YELLOW_IT = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_YELLOW_IT)

val POKEDEX_YELLOW_ES = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_YELLOW_ES)

val POKEDEX_RED = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_RED)

/**
 * Blue reads with a copy of Red's table set whose values are all unchanged.
 */
val POKEDEX_BLUE = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_RED.copy())

val POKEDEX_RED_GEN2_GRAPHICS = POKEDEX_RED.copy(gen1 = GEN1_DEX_RED_GEN2_GRAPHICS)

val POKEDEX_SHIN_RED = POKEDEX_RED.copy(gen1 = GEN1_DEX_SHIN_RED)

val POKEDEX_YELLOW_GEN2_GRAPHICS = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_YELLOW_GEN2_GRAPHICS)

/**
 * Both levels are metric here, since the Green table set also sets metric itself.
 */
val POKEDEX_GREEN_LANDAR = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_GREEN_LANDAR)

val POKEDEX_RED_DE = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_DE)

val POKEDEX_BLUE_DE = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_DE.copy())

val POKEDEX_RED_FR = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_FR)

val POKEDEX_BLUE_FR = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_FR.copy())

val POKEDEX_RED_IT = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_IT)

val POKEDEX_BLUE_IT = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_IT.copy())

val POKEDEX_RED_ES = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_ES)

val POKEDEX_BLUE_ES = POKEDEX_YELLOW_METRIC.copy(gen1 = GEN1_DEX_RED_ES.copy())

val POKEDEX_YELLOW_LEGACY = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_YELLOW_LEGACY)

val POKEDEX_BROWN =
  POKEDEX_YELLOW.copy(
    speciesCount = 252,
    nationalCount = 252,
    gen1 = GEN1_DEX_BROWN,
  )

/**
 * Same sizes and table values as POKEDEX_BROWN, through an unchanged copy.
 */
val POKEDEX_BROWN_V601 =
  POKEDEX_YELLOW.copy(
    speciesCount = 252,
    nationalCount = 252,
    gen1 = GEN1_DEX_BROWN.copy(),
  )

val POKEDEX_PURE_RED = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_PURE_RED)

val POKEDEX_PURE_BLUE = POKEDEX_YELLOW.copy(gen1 = GEN1_DEX_PURE_RED.copy())

// Gaps in the front pictures, keyed by species.
private val GEN1_RED_BLUE_GAPS: Map<Int, IntArray> =
  mapOf(
    3 to intArrayOf(23, 20, 35, 20),
    23 to intArrayOf(31, 22, 41, 34),
    26 to intArrayOf(45, 32, 20, 44, 15, 45),
    55 to intArrayOf(33, 11),
    63 to intArrayOf(19, 27),
    64 to intArrayOf(15, 23, 42, 31),
    69 to intArrayOf(33, 29),
    70 to intArrayOf(21, 20),
    71 to intArrayOf(15, 7),
    73 to intArrayOf(46, 42),
    78 to intArrayOf(20, 17),
    82 to intArrayOf(21, 25),
    89 to intArrayOf(31, 16),
    127 to intArrayOf(10, 22),
    128 to intArrayOf(11, 3, 18, 5, 8, 8, 16, 9),
    141 to intArrayOf(48, 28, 16, 33),
    145 to intArrayOf(20, 43),
    144 to intArrayOf(27, 16, 40, 31),
    146 to intArrayOf(44, 1, 45, 14, 42, 30),
    148 to intArrayOf(39, 26),
    149 to intArrayOf(38, 17),
    150 to intArrayOf(26, 16, 47, 15, 19, 29, 21, 37),
    151 to intArrayOf(17, 39),
  )

/**
 * As in the Red/Blue map, every array holds an even number of values, and a species missing from
 * the map gets null.
 */
private val GEN1_YELLOW_GAPS: Map<Int, IntArray> =
  mapOf(
    19 to intArrayOf(35, 26),
    26 to intArrayOf(44, 41),
    48 to intArrayOf(32, 22, 27, 21),
    71 to intArrayOf(41, 17),
    72 to intArrayOf(22, 43),
    84 to intArrayOf(31, 14, 30, 41),
    85 to intArrayOf(21, 6, 30, 6),
    87 to intArrayOf(22, 25),
    99 to intArrayOf(42, 18),
    126 to intArrayOf(16, 29),
    127 to intArrayOf(10, 26, 46, 23),
    128 to intArrayOf(41, 12),
    134 to intArrayOf(39, 23),
    142 to intArrayOf(24, 43, 22, 44),
    144 to intArrayOf(20, 36),
    149 to intArrayOf(19, 5, 45, 9, 42, 19),
    150 to intArrayOf(35, 15),
    151 to intArrayOf(15, 44, 34, 46),
  )

/**
 * Builds the owned and seen sets for one game from its flag bytes; tables is passed through
 * unchanged into the result.
 */
fun readGen1PokedexState(r: MemoryReader, t: Gen1DexTables, tables: PokedexTables): PokedexState {
  val ownedBytes = r.readCoreMemory(t.owned, t.flagBytes)
  val seenBytes = r.readCoreMemory(t.seen, t.flagBytes)
  // The last seen byte may live at a separate address.
  if (t.seenLastByte != 0L) {
    // Runs before decoding so the replaced byte is counted. Needs flagBytes of at least 1, or the
    // index is -1.
    seenBytes[t.flagBytes - 1] = r.readCoreMemory(t.seenLastByte, 1)[0]
  }

  // One bit per dex number, lowest bit first; flagSlot moves some numbers to other bits.
  fun bit(bytes: ByteArray, dex: Int): Boolean {
    // Dex numbers are 1-based. With no remap, dex 9 gives index 8, byte 1, bit 0; in Brown, 252
    // maps to 231, giving index 230, byte 28, bit 6.
    val index = (t.flagSlot[dex] ?: dex) - 1
    val byteIndex = index / 8
    // A bit past the end of the buffer reads as unset instead of throwing.
    return byteIndex < bytes.size && (bytes[byteIndex].toInt() shr (index % 8) and 1) != 0
  }

  // A null listed keeps every number from 1 to dexCount. Otherwise only numbers in listed are
  // kept, even when their bit is set.
  fun bits(bytes: ByteArray): Set<Int> =
    (1..t.dexCount).filter { t.listed?.contains(it) != false && bit(bytes, it) }.toSet()

  val owned = bits(ownedBytes)
  // Owned numbers are added to the seen set, so anything owned also counts as seen.
  return PokedexState(tables, bits(seenBytes) + owned, owned, true)
}

/**
 * Compares the given table set against the two gen2-graphics sets and Shin Red, and returns null
 * for those without checking the game.
 */
fun gen1PictureGaps(game: GameKind, tables: Gen1DexTables, species: Int): IntArray? =
  if (tables != GEN1_DEX_RED_GEN2_GRAPHICS &&
    tables != GEN1_DEX_YELLOW_GEN2_GRAPHICS &&
    tables != GEN1_DEX_SHIN_RED
  ) {
    gen1PictureGaps(game, species)
  } else {
    null
  }

/**
 * Only Red, Blue and Yellow have gap maps. Every other game, and any species missing from its map,
 * gets null.
 */
fun gen1PictureGaps(game: GameKind, species: Int): IntArray? =
  when (game) {
    // Red and Blue share one map.
    GameKind.RED, GameKind.BLUE -> GEN1_RED_BLUE_GAPS[species]
    GameKind.YELLOW -> GEN1_YELLOW_GAPS[species]
    else -> null
  }
