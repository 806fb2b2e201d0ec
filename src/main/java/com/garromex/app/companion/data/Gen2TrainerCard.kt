package com.garromex.app.companion.data

import okio.Buffer
import okio.Path

/**
 * Gen-2 trainer card: cuts the card's graphics and texts out of a ROM into a
 * module blob ([extract]), reads that blob back ([parse], [load], [cached]),
 * reads the card data from WRAM ([read]) and draws the card ([render]).
 * Graphics are 2bpp tiles, the font is 1bpp, and ROM locations are
 * (bank, address) pairs.
 */
object Gen2TrainerCard {

    const val WIDTH = 160
    const val HEIGHT = 144

    // Card assets as stored in the module blob; text fields are raw
    // game-charset bytes without their terminator.
    class Art(
        val font: ByteArray, val chris: ByteArray, val kris: ByteArray, val frame: ByteArray,
        val corner: ByteArray, val status: ByteArray, val leaders: ByteArray, val badges: ByteArray,
        val bgPals: Array<IntArray>, val badgePal: IntArray,
        val nameX: Int, val nameMoney: ByteArray, val dexPlayTime: ByteArray,
        val badgesText: ByteArray, val badgesX: Int, val rowMajor: Boolean,
        override val style: CardStyle,
    ) : CardArt

    // Tiles written in place of the POKE control character.
    private val POKE_TEXT = intArrayOf(0x8F, 0x8E, 0x8A, 0xEA)

    // Order of the trainer palettes in the blob, and the badge sprite
    // positions in OAM coordinates.
    private val PAL_CLASSES = intArrayOf(0, 1, 3, 2, 4, 7, 6, 5)
    private val BADGE_Y = intArrayOf(104,104,104,104,128,128,128,128)
    private val BADGE_X = intArrayOf(24,56,88,120,56,24,88,120)

    private const val EOS = 0x50     // string terminator: render stops
    private const val SPACE = 0x7F
    private const val NEXT = 0x4E    // next line: two rows down, back to the start column
    private const val POKE = 0x54    // expands to POKE_TEXT
    private const val ZERO = 0xF6    // tile of digit '0'; digit d is ZERO+d
    private const val SMALL_COLON = 0x2E // clock colon
    private const val W = 20         // screen size in tiles: W x H
    private const val H = 18
    private const val TILE = 16      // bytes per 2bpp tile

    /** Card styles this renderer supports. */
    val STYLES = setOf(CardStyle.CRYSTAL, CardStyle.GOLD_SILVER)

    /**
     * Every style except GOLD_SILVER reads the Crystal blob.
     */
    fun path(style: CardStyle): String =
        if (style == CardStyle.GOLD_SILVER) "gen2/gold_silver/trainer_card.bin"
        else "gen2/crystal/trainer_card.bin"

    /**
     * Holds one Art per style, so a later load for the same style replaces the earlier one.
     */
    private val palCache = HashMap<CardStyle, Art>()
    private val palCacheLock = Any()

    // ROM locations of the card assets per game, as (bank, address) pairs,
    // plus the text columns and tile layout of the card.
    class Tables(
        val status: Pair<Int, Int>, val leaders: Pair<Int, Int>,
        val badges: Pair<Int, Int>, val corner: Pair<Int, Int>,
        val chris: Pair<Int, Int>, val kris: Pair<Int, Int>,
        val frame: Pair<Int, Int>,
        val trainerPals: Pair<Int, Int>, val badgePal: Pair<Int, Int>,
        val nameMoney: Pair<Int, Int>, val nameX: Int,
        val dexPlayTime: Pair<Int, Int>, val badgesText: Pair<Int, Int>,
        val badgesX: Int = 10,
        val rowMajor: Boolean = false,
        val style: CardStyle = CardStyle.CRYSTAL,
    )

    // Crystal (US).
    val CRYSTAL_TABLES = Tables(
        status = 9 to 0x5523, leaders = 9 to 0x5583, badges = 9 to 0x6043, corner = 9 to 0x65C3,
        chris = 34 to 0x4365, kris = 34 to 0x4595, frame = 34 to 0x47C5,
        trainerPals = 2 to 0x70CE, badgePal = 2 to 0x5F16,
        nameMoney = 9 to 0x52EC, nameX = 7,
        dexPlayTime = 9 to 0x534C, badgesText = 9 to 0x535C,
    )

    // German Crystal.
    val CRYSTAL_DE_TABLES = Tables(
        status = 9 to 0x5529, leaders = 9 to 0x5589, badges = 9 to 0x6049, corner = 9 to 0x65C9,
        chris = 34 to 0x4362, kris = 34 to 0x4592, frame = 34 to 0x47C2,
        trainerPals = 2 to 0x70CE, badgePal = 2 to 0x5F16,
        nameMoney = 9 to 0x52F8, nameX = 2,
        dexPlayTime = 9 to 0x5352, badgesText = 9 to 0x5362,
    )

    // European Crystal: leaders, badges and corner sit at fixed distances
    // from the status graphics, the frame at a fixed distance from Chris;
    // the text positions are given per locale.
    private fun crystalEu(status: Int, chris: Int, kris: Int,
                          nameMoney: Int, dexPlayTime: Int, badgesText: Int) = Tables(
        status = 9 to status, leaders = 9 to status + 0x60, badges = 9 to status + 0xB20, corner = 9 to status + 0x10A0,
        chris = 34 to chris, kris = 34 to kris, frame = 34 to chris + 0x460,
        trainerPals = 2 to 0x70CE, badgePal = 2 to 0x5F16,
        nameMoney = 9 to nameMoney, nameX = 2,
        dexPlayTime = 9 to dexPlayTime, badgesText = 9 to badgesText,
    )
    /**
     * For example, French leaders sit at 0x5524 + 0x60 = 0x5584 and the frame at 0x4366 + 0x460 =
     * 0x47C6.
     */
    val CRYSTAL_FR_TABLES = crystalEu(0x5524, 0x4366, 0x4596, 0x52F3, 0x534D, 0x535D)
    val CRYSTAL_IT_TABLES = crystalEu(0x551A, 0x436A, 0x459A, 0x52EB, 0x5346, 0x5353)
    val CRYSTAL_ES_TABLES = crystalEu(0x5523, 0x4373, 0x45A3, 0x52F2, 0x534C, 0x535C)

    // Gold/Silver (US): Chris and Kris share one sprite, tiles are row-major.
    val GOLD_SILVER_TABLES = Tables(
        status = 9 to 0x570F, leaders = 9 to 0x576F, badges = 9 to 0x622F, corner = 9 to 0x54BF,
        chris = 9 to 0x547F, kris = 9 to 0x547F, frame = 9 to 0x56AF,
        trainerPals = 2 to 0x753D, badgePal = 2 to 0x6385,
        nameMoney = 9 to 0x524A, nameX = 7,
        dexPlayTime = 9 to 0x52AA, badgesText = 9 to 0x52BA,
        badgesX = 12, rowMajor = true, style = CardStyle.GOLD_SILVER,
    )

    // German Gold/Silver.
    val GOLD_SILVER_DE_TABLES = Tables(
        status = 9 to 0x5714, leaders = 9 to 0x5774, badges = 9 to 0x6234, corner = 9 to 0x54C4,
        chris = 9 to 0x5484, kris = 9 to 0x5484, frame = 9 to 0x56B4,
        trainerPals = 2 to 0x753D, badgePal = 2 to 0x6385,
        nameMoney = 9 to 0x5253, nameX = 2,
        dexPlayTime = 9 to 0x52AD, badgesText = 9 to 0x52BD,
        badgesX = 10, rowMajor = true, style = CardStyle.GOLD_SILVER,
    )
    /**
     * A negative shift moves every graphic back, so Italian status sits at 0x5714 - 18 = 0x5702.
     */
    val GOLD_SILVER_FR_TABLES = goldSilverEu(-5, 0x524E, 0x52A8, 0x52B8)
    val GOLD_SILVER_ES_TABLES = goldSilverEu(-7, 0x524C, 0x52A6, 0x52B6)
    val GOLD_SILVER_IT_TABLES = goldSilverEu(-18, 0x5243, 0x529E, 0x52AB)

    private fun shifted(d: Int, p: Pair<Int, Int>): Pair<Int, Int> = p.first to p.second + d

    /** European Gold/Silver: the German graphics locations moved by [d] bytes,
     *  palettes as in German, and each locale's own text positions. */
    private fun goldSilverEu(d: Int, name: Int, dex: Int, badges: Int) = GOLD_SILVER_DE_TABLES.let { g ->
        Tables(
            status = shifted(d, g.status), leaders = shifted(d, g.leaders), badges = shifted(d, g.badges),
            corner = shifted(d, g.corner), chris = shifted(d, g.chris),
            kris = shifted(d, g.kris), frame = shifted(d, g.frame),
            trainerPals = g.trainerPals, badgePal = g.badgePal,
            nameMoney = 9 to name, nameX = 2,
            dexPlayTime = 9 to dex, badgesText = 9 to badges,
            badgesX = 10, rowMajor = true, style = CardStyle.GOLD_SILVER,
        )
    }

    /** (bank, address) -> ROM file offset. */
    private fun off(t: Pair<Int, Int>): Int =
        if (t.first == 0) t.second else t.second - 0x4000 + t.first * 0x4000

    /** Cut a ROM's card assets into a module blob.
     *  Layout is exactly what Gen2TrainerCard.parse reads back. */
    fun extract(rom: ByteArray, t: Tables, font: Pair<Int, Int>): ByteArray {
        // A bank above 0 maps 0x4000-0x7FFF to file offset bank*0x4000 + (address - 0x4000), and
        // bank 0 is taken as is. For example, 9 to 0x5523 gives 0x25523. A range past the ROM end
        // throws rather than returning short data.
        fun cut(p: Pair<Int, Int>, n: Int) = rom.copyOfRange(off(p), off(p) + n)
        // Terminated text: bytes up to, not including, the terminator (at most 40).
        fun atName(p: Pair<Int, Int>): ByteArray {
            val o = off(p); var i = 0
            // The cap of 40 keeps every length below 256, so it fits the single length byte
            // written below. A text with no terminator within 40 bytes is cut there.
            while (i < 40 && rom[o + i].toInt().and(0xFF) != 0x50) i++
            return rom.copyOfRange(o, o + i)
        }
        val o = Buffer()
        fun emit(b: ByteArray) = o.write(b)
        // Magic "CDP2" is followed by format version 2, and parse rejects anything else.
        emit(byteArrayOf('C'.code.toByte(), 'D'.code.toByte(), 'P'.code.toByte(), '2'.code.toByte(), 2))
        // 0x400 bytes of 1bpp font are 128 glyphs of 8 bytes, drawn for tiles 0x80-0xFF.
        emit(cut(font, 0x400))
        // 0x230 bytes are 35 tiles, the 5x7 trainer sprite.
        emit(cut(t.chris, 0x230)); emit(cut(t.kris, 0x230))
        emit(cut(t.frame, 0x60)); emit(cut(t.corner, 0x10))
        // 0x560 bytes are 86 tiles, exactly the tile range 0x29-0x7E that render maps onto these
        // pages.
        emit(cut(t.status, 0x560)); emit(cut(t.leaders, 0x560)); emit(cut(t.badges, 0x2C0))
        val pt = off(t.trainerPals)
        // Each blob palette is 8 bytes: white, then the class's two ROM colors (4 bytes at 4*cls)
        // as colors 1 and 2, then black. Eight palettes make 64 bytes.
        for (cls in PAL_CLASSES) {
            emit(byteArrayOf(0xFF.toByte(), 0x7F))  // BGR555 white as color 0
            emit(rom.copyOfRange(pt + 4 * cls, pt + 4 * cls + 4))
            emit(byteArrayOf(0, 0))                 // black as color 3
        }
        emit(cut(t.badgePal, 8))
        // These are one byte each, so nameX and badgesX must stay below 256.
        emit(byteArrayOf(t.nameX.toByte(), t.badgesX.toByte(), if (t.rowMajor) 1 else 0))
        for (s in listOf(atName(t.nameMoney), atName(t.dexPlayTime), atName(t.badgesText))) {
            emit(byteArrayOf(s.size.toByte())); emit(s)
        }
        return o.readByteArray()
    }

    /** CDP2 reader; null on wrong magic or version, or on truncated data. */
    fun parse(b: ByteArray, style: CardStyle = CardStyle.CRYSTAL): Art? = runCatching {
        // runCatching turns a read past the end of a truncated blob into null, and the return here
        // leaves parse directly.
        if (b.size < 5 || ((b[0].u shl 24) or (b[1].u shl 16) or
                (b[2].u shl 8) or b[3].u) != 0x43445032 || b[4].u != 2) return null
        var p = 5
        fun take(n: Int) = b.copyOfRange(p, p + n).also { p += n }
        // Reads the length-prefixed text as written by extract.
        fun str(): ByteArray = take(take(1)[0].u)
        val font = take(0x400)
        val chris = take(0x230); val kris = take(0x230); val frame = take(0x60); val corner = take(0x10)
        val status = take(0x560); val leaders = take(0x560); val badges = take(0x2C0)
        // The field order here must match the emit order in extract exactly.
        val bgPals = Array(8) { pal(take(8)) }
        val badgePal = pal(take(8))
        val nameX = take(1)[0].u; val badgesX = take(1)[0].u; val rowMajor = take(1)[0].u != 0
        Art(font, chris, kris, frame, corner, status, leaders, badges, bgPals, badgePal,
            nameX, str(), str(), str(), badgesX, rowMajor, style)
    }.getOrNull()

    /**
     * Each color is two bytes, low byte first.
     */
    private fun pal(bs: ByteArray): IntArray =
        IntArray(4) { rgb(bs[2 * it].u or (bs[2 * it + 1].u shl 8)) }

    /** Load the module's blob for [style] - never reads the ROM. */
    fun load(dir: Path, style: CardStyle): Art? {
        val p = dir.resolve(path(style))
        if (!p.isFile) return null
        return parse(p.readBytes(), style)?.also { art ->
            synchronized(palCacheLock) { palCache[style] = art }
        }
    }

    /** Art loaded earlier for [style], if any - never touches the ROM. */
    fun cached(style: CardStyle): Art? = synchronized(palCacheLock) { palCache[style] }

    /** WRAM bank-1 addresses of the player ID, status flags and Johto badges. */
    class Ram(val playerId: Int, val statusFlags: Int, val johtoBadges: Int, val style: CardStyle)
    val CRYSTAL_RAM = Ram(0xD47B, 0xD84C, 0xD857, CardStyle.CRYSTAL)
    val GOLD_SILVER_RAM = Ram(0xD1A1, 0xD571, 0xD57C, CardStyle.GOLD_SILVER)

    fun ramFor(cfg: Gen2Config): Ram? = when {
        /**
         * EU Crystal shares the US WRAM addresses, and unlisted configs give null.
         */
        cfg === GEN2_CRYSTAL || cfg in GEN2_CRYSTAL_EU -> CRYSTAL_RAM
        cfg === GEN2_GOLD || cfg === GEN2_SILVER || cfg in GEN2_GOLD_SILVER_EU -> GOLD_SILVER_RAM
        else -> null
    }

    /** Read the trainer card from WRAM. Null on unsupported games, on an
     *  invalid name, or when a read fails. */
    fun read(r: MemoryReader, cfg: Gen2Config): TrainerCardInfo? = runCatching {
        val rr = ramFor(cfg) ?: return null
        fun u(b: Byte) = b.toInt().and(0xFF)
        // The 13 bytes are two player ID bytes followed by up to 11 name bytes.
        val pi = r.readCoreMemory(wramx(1, rr.playerId), 13)
        // Name: bytes up to the terminator; a character below 0x7F marks the
        // read as garbage.
        val name = (2 until 13).map { u(pi[it]) }.takeWhile { it != 0x50 }
        // Bytes 2-12 allow at most 11 characters, so an unterminated name reaches size 11 and is
        // rejected.
        if (name.isEmpty() || name.size > 10) return null
        if (name.any { it < 0x7F }) return null
        val time = r.readCoreMemory(cfg.gameTime, 3)   // hours (u16 BE), minutes
        val money = r.readCoreMemory(cfg.money, 3)     // 24-bit BE
        // The 32 bytes hold 256 bits, one per species, and the caught count is the number of set
        // bits.
        val dex = r.readCoreMemory(cfg.dexCaught, 32)  // 256-bit caught set
        // Caught count only while status flag bit 0 is set; otherwise null.
        val hof = (u(r.readCoreMemory(wramx(1, rr.statusFlags), 1)[0]) and 1) != 0
        // A negative gender address means the game has none: male.
        val cgender = cfg.playerGender
        // Only bit 0 of the gender byte counts, and a set bit means female.
        val female = cgender >= 0 && (u(r.readCoreMemory(cgender, 1)[0]) and 1) != 0
        // The player ID is the first two bytes, big-endian.
        return TrainerCardInfo(
            rr.style, name, female, (u(pi[0]) shl 8) or u(pi[1]),
            (u(time[0]) shl 8) or u(time[1]), u(time[2]),
            (u(money[0]).toLong() shl 16) or (u(money[1]).toLong() shl 8) or u(money[2]).toLong(),
            if (hof) dex.sumOf { Integer.bitCount(u(it)) }.and(0xFF) else null,
            u(r.readCoreMemory(wramx(1, rr.johtoBadges), 1)[0]),
        )
    }.getOrNull()

    // 2bpp pixel (x, y) of the tile starting at byte [o]: plane 0 byte, then plane 1.
    private fun px2(tiles: ByteArray, o: Int, x: Int, y: Int) =
        ((tiles[o + 2 * y].u shr (7 - x)) and 1) or
        (((tiles[o + 2 * y + 1].u shr (7 - x)) and 1) shl 1)

    /**
     * A 5-bit channel becomes 8 bits by repeating its top bits: 31 gives 255, 16 gives 132, and 0
     * gives 0.
     */
    private fun rgbCh(i: Int): Int { val c = i and 31; return (c shl 3) or (c shr 2) }

    // BGR555 -> opaque ARGB.
    private fun rgb(c: Int): Int = (0xFF shl 24) or
                (rgbCh(c) shl 16) or (rgbCh(c shr 5) shl 8) or rgbCh(c shr 10)

    private val Byte.u: Int get() = toInt() and 0xFF

    /** Render the card from [art]: the status page, or the badges page when
     *  [badgesPage] is set. [phase] animates the badges and the clock colon. */
    fun render(art: Art, card: TrainerCardInfo, badgesPage: Boolean, phase: Int = 0): RomArt.Image {
        // Every cell starts as 0x7F, the blank tile drawn in color 0.
        val pix = IntArray(W*H){0x7F}
        fun put(x:Int,y:Int,v:Int){if(x in 0 until W && y in 0 until H) pix[y*W+x]=v}
        // Unlike put, box does not clip, so callers must keep boxes inside the 20x18 grid.
        fun box(a:IntArray,x0:Int,y0:Int,w:Int,h:Int,v:Int){for(y in y0 until y0+h)for(x in x0 until x0+w)a[y*W+x]=v}
        fun str(x0:Int,y0:Int,s:List<Int>){var x=x0;var y=y0;for(c in s)when(c){NEXT->{y+=2;x= x0};EOS->return;POKE->for(k in POKE_TEXT){put(x,y,k);x++};else->{put(x,y,c);x++}}}
        // Digits are right-aligned to end at column x0+max-1, one column further with a sign, and
        // values clamp to max nines. Money 3000 with max 6 puts digits at columns 10-13 and sign
        // tile 0xF0 at 9, while 2000000 shows as 999999.
        fun num(x0:Int,y0:Int,v:Long,max:Int,pad:Boolean=false,sign:Boolean=false){var s=v.coerceIn(0,"9".repeat(max).toLong()).toString();if(pad)s=s.padStart(max,'0');var rb=x0+max-1+if(sign)1 else 0;for(i in s.indices)put(rb-(s.length-1-i),y0,ZERO+s[i].code-'0'.code);if(sign)put(rb-s.length,y0,0xF0)}

        // Frame: a full row, [rows]+1 side rows (with the corner tile at the
        // right of the first), a row with the bottom-left ornament, a full row.
        fun border(y:Int,rows:Int){for(x in 0 until W)put(x,y,0x23);put(0,y+1,0x23);put(W-1,y+1,0x23)
            // Gold/Silver draws the corner from trainer sprite tile 4, where its corner data lies
            // (0x547F + 0x40 = 0x54BF). Crystal uses tile 0x1C, which render takes from the corner
            // asset.
            put(W-2,y+1,if(art.rowMajor)0x04 else 0x1C)
            for(i in 1..rows){put(0,y+1+i,0x23);put(W-1,y+1+i,0x23)}
            put(0,y+2+rows,0x23);put(1,y+2+rows,0x24);put(W-1,y+2+rows,0x23);for(x in 0 until W)put(x,y+3+rows,0x23)}
        border(0,5)
        // Top box: name, ID and money, and the 5x7 trainer sprite.
        str(2,2,art.nameMoney.map{it.u})
        // Tiles 39 and 40 come from frame tiles 4 and 5.
        put(2,4,39);put(3,4,40)
        str(art.nameX,2,card.name)
        num(5,4,card.trainerId.toLong(),5,pad=true)
        num(7,6,card.money,6,pad=false,sign=true)  // yen sign before the amount
        for(x in 1..12)put(x,3,0x25); put(13,3,0x26)
        // Row-major numbers the tiles along rows, otherwise down columns. The tile at x=1, y=2 is
        // 11 row-major and 9 column-major.
        for(x in 0..4)for(y in 0..6)put(x+14,y+1,if(art.rowMajor)y*5+x else y+x*7)
        // Bottom box: dex and play time, or the gym leaders.
        border(8,6)
        if(!badgesPage){str(2,10,art.dexPlayTime.map{it.u});str(art.badgesX,15,art.badgesText.map{it.u})
            card.dexCaught?.let{num(15,10,it.toLong(),3)}
            // The colon appears only from phase 4 upward, so it blinks while phase cycles through
            // 0-7.
            num(11,12,card.hours.toLong(),4);if(phase>=4)put(15,12,SMALL_COLON);num(16,12,card.minutes.toLong(),2,pad=true)
            for(x in 0..4)put(x+2,8,0x29+x)
            // Without a caught count, the whole dex line is blanked, label included.
            if(card.dexCaught==null)for(y in 9..10)for(x in 1..17)put(x,y,SPACE)}
        // Badges page: eight leader faces of ten tiles each, four per row.
        else{for(x in 0..4)put(x+2,8,0x79+x)
            // Each face is a 4-tile top row over a 3x2 block, and the second row of faces starts
            // 40 tiles later. Leader 5, for example, has first tile 91 at column 6, row 13.
            for(c in 0 until 8){val t=41+(c%4)*10+if(c>=4)40 else 0;val x=2+(c%4)*4;val y=10+c/4*3;for(i in 0..3)put(x+i,y,t+i);for(dy in 1..2)for(dx in 1..3)put(x+dx,y+dy,t+4+(dy-1)*3+dx-1)}}

        // Palette per tile: the gender picks the card's base palette, the
        // trainer sprite gets the other one, the leader cells palettes 1-7.
        val pny = IntArray(W*H){if(card.female)0 else 1}
        box(pny,14,1,5,7,if(card.female)1 else 0)
        // Cell 38 is (18,1), the corner tile inside the sprite box, and it keeps the card palette.
        pny[38]=if(card.female)0 else 1
        box(pny,2,11,4,2,1)
        box(pny,6,11,4,2,2)
        box(pny,10,11,4,2,3)
        box(pny,14,11,4,2,4)
        box(pny,2,14,4,2,5)
        box(pny,6,14,4,2,6)
        box(pny,10,14,4,2,7)
        // On male cards the base palette is already 1, so the eighth leader cell uses palette 1
        // either way.
        if(card.female)box(pny,14,14,4,2,1)
        val pc=if(card.female)art.kris else art.chris
        val leaders=if(badgesPage)art.leaders else art.status
        // 8x8 tiles, 2bpp planar (tiles are 16 bytes): plane0 row byte then plane1.
        fun px(tiles:ByteArray,tile:Int,x:Int,y:Int):Int = px2(tiles,tile*TILE,x,y)
        val image=RomArt.Image(WIDTH,HEIGHT)
        // Tile ranges are 0x00-0x22 sprite, 0x23-0x28 frame, 0x29-0x7E status or leader page, 0x7F
        // blank, and 0x80 upward font.
        for(ty in 0 until H)for(tx in 0 until W){val t=pix[ty*W+tx];val pal=art.bgPals[pny[ty*W+tx]]
            for(y in 0 until 8)for(x in 0 until 8)
                image.argb[(ty*8+y)*WIDTH+tx*8+x]=pal[when{t==0x1C->if(art.rowMajor)px(pc,t,x,y)else px(art.corner,0,x,y)
                    t in 0 until 0x23->px(pc,t,x,y)
                    t in 0x23 until 0x29->px(art.frame,t-0x23,x,y)
                    t in 0x29 until 0x7F->px(leaders,t-0x29,x,y)
                    // A set font pixel uses color 3, and a clear one uses color 0.
                    t==0x7F||((art.font[(t-0x80)*8+y].u shr (7-x))and 1)==0->0  // blank, or 1bpp font pixel off
                    else->3}]}
        // Earned badges as 16x16 sprites over the background; color 0 is transparent.
        if(badgesPage)for(b in 0 until 8)if(((card.badges shr b)and 1)!=0){val t=badgeTile(b,phase);val mir=(t and 0x80)!=0;val t2=t and 0x7F
            // For example, badge 0 at OAM (24,104) lands at screen (16,88).
            val ox=BADGE_X[b]-8;val oy=BADGE_Y[b]-16  // OAM coordinates to screen
            // Mirroring flips the whole 16-pixel column, so the left and right tiles swap as well
            // as their pixels.
            for(y in 0 until 16)for(x in 0 until 16){val gx=if(mir)15-x else x
                // A badge spans four tiles, two per row, top row first.
                val c=px(art.badges,t2+y/8*2+gx/8,gx%8,y%8);if(c!=0)image.argb[(oy+y)*WIDTH+ox+x]=art.badgePal[c]}}
        return image
    }

    // First sprite tile of a badge for the animation [phase]; bit 0x80 mirrors it.
    private fun badgeTile(bit: Int, phase: Int): Int {
        val base = 4 * bit
        return when (phase % 4) {
            // Phase 0 draws the badge's own frame starting at tile 4*bit. Badge 7 is mirrored
            // there once phase is 4 or more.
            0 -> if (bit == 7 && phase >= 4) base or 0x80 else base
            // Phases 1-3 use shared frames. 160 is 0x80 or 32, so phase 3 draws frame 32 mirrored.
            1 -> 32
            2 -> 36
            else -> 160
        }
    }
}
