package com.garromex.app.companion.data

import okio.Buffer
import okio.Path

/**
 * Gen 1 trainer card: extracts the card graphics and texts from the ROM into a bundle
 * (trainer_card.bin), reads the card data from memory and renders the card at 160x144.
 *
 * The bundle holds the font, the 2bpp tile sets, the four palettes as little-endian RGB15
 * words, the badge blocks, the trainer pic and the label texts as length-prefixed encoded bytes.
 */
object Gen1TrainerCard {

    const val WIDTH = 160
    const val HEIGHT = 144
    /**
     * 20x18 tiles of 8 pixels give 160x144.
     */
    private const val W = 20
    private const val H = 18
    private const val TILE = 16
    private const val BLOCK = 6

    private const val EOS = 80
    private const val YEN = 240
    private const val SPACE = 127
    private const val ZERO = 246     // first digit: 246..255
    private const val COLON = 214    // colon glyph (the ':' in trainer-card time)
    private const val LINE = 215     // text box: vertical border tile
    private const val NEXT = 78      // text-box line break

    private const val NAME_BEFORE_MONEY = 0x1EF
    private const val NAME_LEN = 11              // 10 chars + terminator

    /** Palette ids of the four palettes the card uses. */
    private val PALETTE_IDS = intArrayOf(0x10, 0x22, 0x12, 0x18)

    /** Blocks per badge; the fourth badge has three. */
    private val BLOCKS_PER_BADGE = intArrayOf(1, 1, 1, 3, 1, 1, 1, 1)

    val STYLES = setOf(
        CardStyle.RED_BLUE, CardStyle.RED_BLUE_DE, CardStyle.RED_BLUE_FR,
        CardStyle.RED_BLUE_IT, CardStyle.RED_BLUE_ES, CardStyle.YELLOW, CardStyle.YELLOW_DE,
    )

    /** Styles that put the yen sign after the number. */
    private val SIGN_AFTER = setOf(CardStyle.RED_BLUE_FR, CardStyle.RED_BLUE_ES)

    /**
     * ROM locations per style, as (bank, address) pairs; bank 0 means a plain file offset.
     */
    class Tables(
        val pic: Pair<Int, Int>,            // compressed trainer pic
        val textBox: Pair<Int, Int>,        // 9 text box tiles
        val names: Pair<Int, Int>,          // 23 leader name tiles
        val numbers: Pair<Int, Int>,        // 8 badge number tiles
        val faces: Pair<Int, Int>,          // 64 leader face tiles
        val boxTiles: Pair<Int, Int>,       // tile set holding the colon tile
        val nameMoneyTime: Pair<Int, Int>,  // name/money/time labels, terminated by EOS
        val badgesText: Pair<Int, Int>,     // badges label, terminated by EOS
        val palettes: Pair<Int, Int>,
        val blocks: Pair<Int, Int>,         // badge palette blocks, after a 2-byte header
        val font: Pair<Int, Int>,           // 1bpp font
        val style: CardStyle,
    )

    val YELLOW_TABLES = Tables(
        0x4 to 0x5A97, 0x3D to 0x5C24, 0x3D to 0x5CB4, 0x3D to 0x5E24, 0x3 to 0x691B, 0x4 to 0x4E18,
        0x4 to 0x6136, 0x4 to 0x6149, 0x1C to 0x6AF9, 0x1C to 0x66F1, 0x4 to 0x4600, CardStyle.YELLOW,
    )
    val YELLOW_DE_TABLES = Tables(
        0x4 to 0x5A9A, 0x3D to 0x5C1D, 0x3D to 0x5CAD, 0x3D to 0x5E1D, 0x3 to 0x6910, 0x4 to 0x4E28,
        0x4 to 0x6139, 0x4 to 0x614B, 0x1C to 0x6AD8, 0x1C to 0x66D0, 0x4 to 0x4600, CardStyle.YELLOW_DE,
    )
    val RED_BLUE_TABLES = Tables(
        0x4 to 0x6EDE, 0xB to 0x7B98, 0xB to 0x7C28, 0xB to 0x7D98, 0x3 to 0x6A9E, 0x4 to 0x6288,
        0x4 to 0x7584, 0x4 to 0x7597, 0x1C to 0x6660, 0x1C to 0x6360, 0x4 to 0x5A80, CardStyle.RED_BLUE,
    )
    val RED_BLUE_DE_TABLES = Tables(
        0x4 to 0x6EE1, 0xB to 0x7B98, 0xB to 0x7C28, 0xB to 0x7D98, 0x3 to 0x6A97, 0x4 to 0x6298,
        0x4 to 0x7587, 0x4 to 0x7599, 0x1C to 0x663A, 0x1C to 0x633A, 0x4 to 0x5A80, CardStyle.RED_BLUE_DE,
    )
    val RED_BLUE_FR_TABLES = Tables(
        0x4 to 0x6EEC, 0xB to 0x7B98, 0xB to 0x7C28, 0xB to 0x7D98, 0x3 to 0x6A8E, 0x4 to 0x6298,
        0x4 to 0x7594, 0x4 to 0x75A6, 0x1C to 0x6631, 0x1C to 0x6331, 0x4 to 0x5A80, CardStyle.RED_BLUE_FR,
    )
    val RED_BLUE_IT_TABLES = Tables(
        0x4 to 0x6F00, 0xB to 0x7B98, 0xB to 0x7C28, 0xB to 0x7D98, 0x3 to 0x6A98, 0x4 to 0x6298,
        0x4 to 0x75A6, 0x4 to 0x75BA, 0x1C to 0x66A0, 0x1C to 0x63A0, 0x4 to 0x5A80, CardStyle.RED_BLUE_IT,
    )
    val RED_BLUE_ES_TABLES = Tables(
        0x4 to 0x6EFE, 0xB to 0x7B98, 0xB to 0x7C28, 0xB to 0x7D98, 0x3 to 0x6AA0, 0x4 to 0x6298,
        0x4 to 0x75A6, 0x4 to 0x75BA, 0x1C to 0x6650, 0x1C to 0x6350, 0x4 to 0x5A80, CardStyle.RED_BLUE_ES,
    )

    private val loaded = HashMap<CardStyle, Art>()
    private val loadedLock = Any()    // guards loaded
    fun cached(style: CardStyle): Art? = synchronized(loadedLock) { loaded[style] }
    /**
     * Configs are matched by identity, so only these shared instances map to a style; any other
     * config, even an equal one, gets null.
     */
    fun styleFor(cfg: Gen1Config): CardStyle? = when {
        cfg === GEN1_YELLOW -> CardStyle.YELLOW
        cfg === GEN1_YELLOW_DE -> CardStyle.YELLOW_DE
        cfg === GEN1_RED || cfg === GEN1_BLUE -> CardStyle.RED_BLUE
        cfg === GEN1_RED_DE || cfg === GEN1_BLUE_DE -> CardStyle.RED_BLUE_DE
        cfg === GEN1_RED_FR || cfg === GEN1_BLUE_FR -> CardStyle.RED_BLUE_FR
        cfg === GEN1_RED_IT || cfg === GEN1_BLUE_IT -> CardStyle.RED_BLUE_IT
        cfg === GEN1_RED_ES || cfg === GEN1_BLUE_ES -> CardStyle.RED_BLUE_ES
        else -> null
    }

    /**
     * Read name, play time, money and badges from memory. The name is kept as encoded
     * glyph codes; null if it doesn't look like a real name or a read fails.
     */
    fun read(r: MemoryReader, cfg: Gen1Config): TrainerCardInfo? {
        val style = styleFor(cfg) ?: return null
        return try {
            val nameBytes = r.readCoreMemory(cfg.money - NAME_BEFORE_MONEY, NAME_LEN)
            // Bytes after EOS are dropped. With no EOS in all 11 bytes the list keeps 11 entries,
            // and the size check rejects it.
            val name = (0 until NAME_LEN).map { nameBytes[it].u() }.takeWhile { it != EOS }
            // Plausibility: 1 to 10 glyphs before the terminator, all at least SPACE,
            // so that garbage memory yields no card.
            if (name.isEmpty() || name.size > NAME_LEN - 1) return null
            if (name.any { it < SPACE }) return null
            val t = r.readCoreMemory(cfg.playTime, 3)
            val m = r.readCoreMemory(cfg.money, 3)
            // Hours come from the first byte and minutes from the third; the middle byte is not
            // read.
            val timeH = t[0].toInt() and 0xFF
            val timeM = t[2].toInt() and 0xFF
            var money = 0L                                   // BCD: 2 digits per byte
            // Example: bytes 0x01 0x23 0x45 give 12345.
            for (b in m) money = money * 100 + (((b.toInt() and 0xFF) shr 4) * 10 + (b.toInt() and 0x0F))
            val badges = r.readCoreMemory(cfg.badges, 1)[0].toInt() and 0xFF
            TrainerCardInfo(style, name, false, 0, timeH, timeM, money, null, badges)
        } catch (e: Throwable) { null }
    }

    // ----- parsing the extractor bundle -----

    class Art(
        val font: ByteArray,                  // 1024: 128 glyphs × 8 bytes, 1bpp
        val textBox: ByteArray,               // 144: 9 tiles
        val names: ByteArray,                 // 368: 23 tiles
        val numbers: ByteArray,               // 128: 8 tiles
        val faces: ByteArray,                 // 1024: 64 tiles
        val colon: ByteArray,                 // 16: one tile
        val pals: Array<IntArray>,            // 4 palettes, 4 colors each, ARGB
        val blocks: ByteArray,                // 6 bytes per badge block
        val pic: IntArray,                    // palette index per pixel, 56x56 (7x7 tiles)
        val nameMoneyTime: ByteArray,         // raw encoded text
        val badgesText: ByteArray,            // raw encoded text
        override val style: CardStyle,
    ) : CardArt

    private const val MAGIC = 0x50444331  // "PDC1"
    private const val VERSION = 1

    /**
     * Banked addresses sit in 0x4000..0x7FFF. Example: 0x4 to 0x5A97 gives 0xC000 + 0x1A97 =
     * 0x11A97. Callers that already hold an absolute offset pass it as bank 0 to skip this
     * mapping.
     */
    private fun off(p: Pair<Int, Int>): Int =
        if (p.first == 0) p.second else (p.first * 0x4000 - 0x4000 + p.second)

    /** Extract the entire card from the ROM and return it as a bundle. */
    fun extract(rom: ByteArray, t: Tables): ByteArray? {
        fun cut(p: Pair<Int, Int>, len: Int) = off(p).let { rom.copyOfRange(it, it + len) }
        // Text up to the EOS terminator, at most 40 bytes.
        fun text(p: Pair<Int, Int>): ByteArray {
            val o = off(p)
            // The terminator is not copied. With no EOS within 40 bytes the text is cut at 40, so
            // the length byte never exceeds 40.
            val end = (0 until 40).firstOrNull { rom[o + it].toInt() and 0xFF == EOS } ?: 40
            return rom.copyOfRange(o, o + end)
        }

        val pic = Gen1Pic.decompress(rom, off(t.pic)) ?: return null
        val out = Buffer()
        fun bytes(b: ByteArray) = out.write(b)

        // The write order here is the read order in parse. A field added or resized on one side
        // must change on the other as well.
        bytes(byteArrayOf(0x50, 0x44, 0x43, 0x31, VERSION.toByte()))   // PDC1 + version
        bytes(cut(t.font, 64 * 16))
        bytes(cut(t.textBox, 18 * 8))
        bytes(cut(t.names, 23 * 16))
        bytes(cut(t.numbers, 8 * 16))
        bytes(cut(t.faces, 4 * 256))
        // Colon tile: tile 13 of the box tiles
        bytes(cut(0 to off(t.boxTiles) + 208, 16))
        // Palettes: the 4 used ones, 4 little-endian RGB15 words each
        for (pid in PALETTE_IDS) {
            // Each palette is 4 words of 2 bytes, so palette pid starts pid*8 bytes in.
            val o = off(t.palettes) + pid * 8
            bytes(rom.copyOfRange(o, o + 8))
        }
        // Badge blocks, skipping the 2-byte header
        bytes(cut(0 to off(t.blocks) + 2, BLOCKS_PER_BADGE.sum() * BLOCK))
        // Width and height are in tiles; one byte per pixel follows.
        out.writeByte(pic.widthTiles); out.writeByte(pic.heightTiles)
        bytes(ByteArray(pic.pixels.size) { pic.pixels[it].toByte() })
        // Texts: length byte + encoded bytes
        for (s in listOf(text(t.nameMoneyTime), text(t.badgesText))) {
            out.writeByte(s.size); bytes(s)
        }
        return out.readByteArray()
    }

    /** Parse the bundle written by [extract]; null if it is malformed. */
    fun parse(b: ByteArray, style: CardStyle): Art? {
        try {
            if (b.size < 5 ||
                ((b[0].u() shl 24) or (b[1].u() shl 16) or (b[2].u() shl 8) or b[3].u()) != MAGIC ||
                b[4].u() != VERSION
            ) return null
            var o = 5
            // take advances o past what it returns. A short bundle throws in copyOfRange, and
            // parse returns null.
            fun take(n: Int) = b.copyOfRange(o, o + n).also { o += n }
            // The inner take reads the length byte first, then that many text bytes follow.
            fun str() = take(take(1)[0].u())

            val font = take(64 * 16); val textBox = take(18 * 8); val names = take(23 * 16)
            val numbers = take(8 * 16); val faces = take(4 * 256); val colon = take(16)
            val pals = Array(4) {
                val v = take(8)
                IntArray(4) { i ->
                    val lo = v[i * 2].u(); val hi = v[i * 2 + 1].u()
                    rgb((hi shl 8) or lo)   // little-endian: low byte first
                }
            }
            val blocks = take(BLOCKS_PER_BADGE.sum() * BLOCK)
            val pw = take(1)[0].u(); val ph = take(1)[0].u()
            val pt = pw * 8; val pixA = pt * ph * 8
            val pixB = take(pixA)
            val picPix = IntArray(56 * 56)
            // Place the pic in the 7x7 tile area: centred horizontally, bottom-aligned.
            val xOff = ((8 - pw) / 2) * 8
            val yOff = (7 - ph) * 8
            for (y in 0 until ph * 8) for (x in 0 until pt) {
                val gx = xOff + x; val gy = yOff + y
                if (gx in 0..55 && gy in 0..55) picPix[gy * 56 + gx] = pixB[y * pt + x].u()
            }
            val nameMoney = str(); val badges = str()
            return Art(font, textBox, names, numbers, faces, colon, pals, blocks, picPix,
                       nameMoney, badges, style)
        } catch (e: Throwable) { return null }
    }

    /** Load the card from trainer_card.bin; null while it isn't extracted yet or is invalid. */
    fun load(dir: Path, style: CardStyle): Art? {
        val f = dir.resolve(path(style))
        if (!f.isFile) return null
        val art = parse(f.readBytes(), style) ?: return null
        // A successful load replaces the cached art for its style; cached returns null until then.
        synchronized(loadedLock) { loaded[style] = art }
        return art
    }
    fun path(style: CardStyle): String = "gen1/${style.name.lowercase()}/trainer_card.bin"

    private fun Byte.u() = toInt() and 0xFF

    /** RGB15 word → opaque ARGB int; red comes from the low bits. */
    private fun rgb(c: Int): Int {
        // 5 bits widen to 8 by repeating the top bits: 31 → 255, 16 → 132, 0 → 0.
        fun ch(shift: Int) = ((c shr shift) and 0x1F).let { (it shl 3) or (it shr 2) }
        // Red from bits 0..4 lands in the ARGB red byte, and blue from bits 10..14 in the low
        // byte.
        return (0xFF shl 24) or (ch(0) shl 16) or (ch(5) shl 8) or ch(10)
    }

    /** Render the card at 160×144. */
    fun render(art: Art, card: TrainerCardInfo): RomArt.Image {
        // Cells left as SPACE match no tile range in the render loop and draw as colour 0.
        val tm = IntArray(W * H) { SPACE }

        // Writes outside the 20x18 grid are silently dropped.
        fun put(x: Int, y: Int, tile: Int) { if (x in 0 until W && y in 0 until H) tm[y * W + x] = tile }
        fun str(sx: Int, sy: Int, codes: List<Int>) {
            var x = sx; var y = sy
            for (c in codes) {
                if (c == EOS) return
                // From (2,2), the label lines land on rows 2, 4 and 6.
                if (c == NEXT) { y += 2; x = sx; continue }
                put(x, y, c); x++
            }
        }

        // Trainer pic at the top right: 4 columns of 7 tiles
        for (i in 0 until 4) for (j in 0 until 7) put(15 + i, 1 + j, (i + 1) * 0x07 + 0x100 + j)
        // Text box frames
        fun renderBox(bx: Int, by: Int, dx: Int) {
            // The frame spans columns bx..bx+dx+1 and rows by..by+7. (0,0,18) covers the full
            // width over rows 0..7; (1,10,16) covers columns 1..18 over rows 10..17.
            put(bx, by, 0x79)
            for (j in 1..dx) put(bx + j, by, 0x7A)
            put(bx + dx + 1, by, 0x7B)
            for (j in 1 until 7) {
                put(bx, by + j, 0x7C); put(bx + dx + 1, by + j, 0x78)
            }
            put(bx, by + 7, 0x7D)
            for (j in 1..dx) put(bx + j, by + 7, 0x77)
            put(bx + dx + 1, by + 7, 0x7E)
        }
        renderBox(0, 0, 18)
        renderBox(1, 10, 16)
        // Vertical borders beside the badge box (columns 0 and 19, rows 10..17)
        for (y in 10 until 18) { put(0, y, LINE); put(19, y, LINE) }
        // Label texts from the ROM
        str(6, 9, art.badgesText.map { it.u() })
        str(2, 2, art.nameMoneyTime.map { it.u() })
        // Name at column 7, money on row 4, play time on row 6.
        // French and Spanish carts put the yen sign after the number.
        str(7, 2, card.name)
        // Capping at six digits keeps money within columns 9..14 (8..14 with the sign after),
        // clear of the pic at column 15.
        val money = card.money.coerceIn(0L, 999999L).toString()
        val signAfter = art.style in SIGN_AFTER
        if (signAfter) {
            money.forEachIndexed { i, ch -> put(8 + i, 4, ZERO + (ch - '0')) }
            put(8 + money.length, 4, YEN)
        } else {
            put(8, 4, YEN)
            money.forEachIndexed { i, ch -> put(9 + i, 4, ZERO + (ch - '0')) }
        }
        // Up to three hour digits sit at 9..11, the colon at 12 and the minutes at 13..14, so the
        // time also ends before column 15.
        val h = card.hours.coerceIn(0, 255).toString()
        h.forEachIndexed { i, ch -> put(9 + i, 6, ZERO + (ch - '0')) }
        put(9 + h.length, 6, COLON)
        val m = (card.minutes % 100).toString().padStart(2, '0')
        m.forEachIndexed { i, ch -> put(10 + h.length + i, 6, ZERO + (ch - '0')) }

        // Gym leaders: 8 slots at (2+4c, 11+3r): badge number, leader name (only while the
        // badge is missing) and a 2x2 face, the won variant 4 tiles later
        for (badge in 0 until 8) {
            val bx = 2 + 4 * (badge % 4); val by = 11 + 3 * (badge / 4)
            val lit = (card.badges shr badge) and 1 == 1
            put(bx, by, 0xD8 + badge)
            // Each badge owns 8 consecutive face tiles, the missing look first and then the won
            // look. 8 × 8 = 64 matches the face set, and badge 7 won ends at 0x5F.
            val ball = 0x20 + 8 * badge + (if (lit) 4 else 0)
            if (!lit) { put(bx + 1, by, 0x60 + 2 * badge); put(bx + 2, by, 0x61 + 2 * badge) }
            put(bx + 1, by + 1, ball); put(bx + 2, by + 1, ball + 1)
            put(bx + 1, by + 2, ball + 2); put(bx + 2, by + 2, ball + 3)
        }

        // Palette per cell from the blocks of the owned badges
        val blockPal = IntArray(W * H)          // palette index per cell
        // row counts blocks, not badges, and it advances for unowned badges too, so each block
        // keeps its 6-byte slot. The fourth badge's three blocks are rows 3..5.
        var row = 0
        for (badge in 0 until 8) repeat(BLOCKS_PER_BADGE[badge]) {
            val o = row * 6
            if ((card.badges shr badge) and 1 == 1) {
                // Block layout: flags, two 2-bit palette indices, then inclusive x0, y0, x1, y1 in
                // tiles. Later blocks overwrite earlier ones, and cells no block touches keep
                // palette 0.
                val ids = art.blocks[o].u(); val btdm = art.blocks[o + 1].u()
                val tdm0 = btdm and 3; val tdm1 = (btdm shr 2) and 3
                val x0 = art.blocks[o + 2].u(); val y0 = art.blocks[o + 3].u()
                val x1 = art.blocks[o + 4].u(); val y1 = art.blocks[o + 5].u()
                for (y in y0..y1) for (x in x0..x1) {
                    if (x !in 0 until W || y !in 0 until H) continue
                    val edge = x == x0 || x == x1 || y == y0 || y == y1
                    // flag bit 1 colours the border, bit 0 the inside
                    if (edge && ids and 2 != 0) blockPal[y * W + x] = tdm1
                    else if (!edge && ids and 1 != 0) blockPal[y * W + x] = tdm0
                }
            }
            row++
        }

        val img = RomArt.Image(WIDTH, HEIGHT)
        for (ty in 0 until H) for (tx in 0 until W) {
            val t = tm[ty * W + tx]
            // Block palette fields are two bits wide, so this index is always 0..3.
            val pal = art.pals[blockPal[ty * W + tx]]
            for (py in 0 until 8) for (px in 0 until 8) {
                val x = tx * 8 + px; val y = ty * 8 + py
                // First match wins. COLON, LINE and the badge numbers lie inside 0x80..0xFF, so
                // they must be tested before the font branch. 0x77..126 are the 8 frame tiles;
                // LINE uses the ninth tile, at byte 0x80.
                val ci = when {
                    // Codes from 0x100 up cannot clash with 8-bit glyph codes. i/7 is the pic
                    // column and i%7 the row. The card places i = 7..34, so only pic columns 1..4
                    // (pixels 8..39) appear, at screen columns 15..18.
                    t in 0x100..0x130 -> { val i = t - 0x100; art.pic[(i % 7 * 8 + py) * 56 + i / 7 * 8 + px] }
                    t in 0x20..95 -> pixelAt(art.faces, (t - 0x20) * TILE, px, py)
                    t in 0x60..118 -> pixelAt(art.names, (t - 0x60) * TILE, px, py)
                    t in 0x77..126 -> pixelAt(art.textBox, (t - 0x77) * TILE, px, py)
                    t == COLON -> pixelAt(art.colon, 0, px, py)
                    t == LINE -> pixelAt(art.textBox, 0x80, px, py)
                    t in 0xD8..0xDF -> pixelAt(art.numbers, (t - 0xD8) * TILE, px, py)
                    // The font is 1bpp, so a glyph pixel is colour 3 or 0 only.
                    t in 0x80..0xFF -> { val g = (t - 0x80) * 8 + py                    // text
                                         if ((art.font[g].u() shr (7 - px)) and 1 != 0) 3 else 0 }
                    else -> 0
                }
                img.argb[y * WIDTH + x] = pal[ci]
            }
        }
        return img
    }

    /** 2bpp pixel (MSB-left) from a tile set, low bit plane first. */
    private fun pixelAt(bytes: ByteArray, rowOff: Int, px: Int, py: Int): Int {
        // Each tile row is two bytes, low plane then high, and bit 7 is the leftmost pixel.
        // Example: bytes 0x80, 0x80 give colour 3 at px 0.
        val i = rowOff + py * 2
        val shift = 7 - px
        return (((bytes[i + 1].u() shr shift) and 1) shl 1) or ((bytes[i].u() shr shift) and 1)
    }
}
