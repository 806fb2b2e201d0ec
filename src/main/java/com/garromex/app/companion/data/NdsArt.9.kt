package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen5GameData
import com.garromex.app.companion.data.save.SaveEditorHacks
import okio.FileSystem
import okio.Path
import okio.use

object NdsArt {

    @Volatile private var names: Names? = null

    // Message archive path and the bank index of each name list in it.
    private class NameBanks(
        val msg: String,
        val species: Int,
        val moves: Int,
        val items: Int,
        val places: Int,
        val types: Int,
        val abilities: Int,
    ) {
        // The text banks sit directly before the item and move name banks.
        val itemText: Int get() = items - 1
        val moveText: Int get() = moves - 1
    }

    // One OAM entry of an NCER cell.
    private class Oam(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val tile: Int,
        val pal: Int,
        val hf: Boolean,
        val vf: Boolean,
    )

    private lateinit var NAMES_PLATINUM: NameBanks
    private lateinit var NAMES_DIAMOND: NameBanks
    private lateinit var NAMES_HEARTGOLD: NameBanks
    private lateinit var NAMES_HEARTGOLD_KO: NameBanks
    private lateinit var NAMES_HEARTGOLD_JA: NameBanks
    private lateinit var NAMES_ORIGIN: NameBanks
    private lateinit var NAMES_BLACK: NameBanks
    private lateinit var NAMES_BLACK2: NameBanks
    private lateinit var NAMES_BLACK_JA: NameBanks

    // Upper-cased name of type 1 -> letter stored in Names ('E' if not listed).
    private lateinit var FIGHTING: Map<String, Char>

    /**
     * Masks the signed byte to 0..255.
     */
    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xff

    /**
     * Little-endian: bytes 0x34, 0x12 at o give 0x1234.
     */
    private fun u16(b: ByteArray, o: Int): Int = (u8(b, o + 1) shl 8) or u8(b, o)

    /**
     * Built as a Long so values with the top bit set stay positive, e.g. FF FF FF FF gives
     * 4294967295.
     */
    private fun u32(b: ByteArray, o: Int): Long = (u16(b, o + 2).toLong() shl 16) or u16(b, o).toLong()

    private fun pokegear(narc: Narc, dir: Path): Unit {
        val ncgr = NdsArt.ncgrData(narc.member(10)) ?: return
        val nscr = narc.member(11) ?: return; val nrcsPos = NdsArt.indexOf(nscr, "NRCS") ?: return
        write(dir, "nds/heartgold/pgmap_tiles.bin", ncgr); write(dir, "nds/heartgold/pgmap_map.bin", nscr.copyOfRange(nrcsPos + 20, nscr.size))
        for (i in 0..5) {
            val nclr = narc.member(20+i) ?: continue
            // A palette without the TTLP tag skips only that index; the others are still written.
            write(dir, PokegearMap.palette(i), nclr.copyOfRange((NdsArt.indexOf(nclr, "TTLP") ?: continue) + 24, nclr.size)) }
        val cell = ncgrData(narc.member(1)) ?: return; val ncer = narc.member(2) ?: return; val cells = ncerCells(ncer)
        val pals = palettes(narc.member(0))
        cells.getOrNull(0)?.let { oam ->
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: return@let)
            write(dir, "regionmap/${PokegearMap.cursor(0)}.png", m.png()) }
        cells.getOrNull(1)?.let { oam ->
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: return@let)
            write(dir, "regionmap/${PokegearMap.cursor(1)}.png", m.png()) }
        for ((index, name) in listOf(2 to "player_ethan", 3 to "player_lyra")) {
            val oam = cells.getOrNull(index) ?: continue
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: continue)
            write(dir, "regionmap/$name.png", m.png())
        }
    }

    private fun bagPockets(narc: Narc, dir: Path): Unit {
        val tiles = ncgrData(narc.member(51)) ?: return
        val ncer = narc.member(49) ?: return; val cells = ncerCells(ncer)
        val mapping = narc.member(50) ?: return; val pals = palettes(narc.member(48))
        // Closed frames use palette pocket + 8, so pockets 0..7 need indices up to 15.
        if (pals.size < 16) return
        val frames = (0 until 8).flatMap { pocket ->
            val cellIndex = NdsArt.firstCell(mapping, pocket) ?: return
            val cell = cells.getOrNull(cellIndex) ?: return
            listOf(true,false).map { open ->
                val m = RomArt.Image(64,64)
                drawCell(m,32,32,cell,tiles,pals[if(open)pocket else pocket+8])
                Triple(pocket, open, m)
            }
        }
        // Bounds start inverted so the first opaque pixel sets them; a zero ARGB value counts as
        // transparent.
        var left=64; var top=64; var right=0; var bottom=0
        for ((_, _, b) in frames) {
            for (y in 0 until 64) for (x in 0 until 64) {
                if (b.argb[y*64+x] == 0) continue
                left=minOf(left,x); top=minOf(top,y); right=maxOf(right,x+1); bottom=maxOf(bottom,y+1)
            }
        }
        // No opaque pixel in any frame leaves the bounds inverted, and nothing is written.
        if (right<=left || bottom<=top) return
        // Crop every frame to the union of all opaque pixels.
        for ((pocket,open,m) in frames) {
            val out=RomArt.Image(right-left,bottom-top)
            // Every frame gets the same crop, so open and closed images of all pockets stay
            // aligned.
            for (y in 0 until out.height) m.argb.copyInto(out.argb,y*out.width,(top+y)*64+left,(top+y)*64+right)
            write(dir, heartGoldPocket(pocket,open) + ".png", out.png())
        }
    }

    private fun russianBlack(header: ByteArray, msg: Narc): Boolean {
        val code = header.asciiString(12, 4)
        // The species bank is read only for codes that pass this check.
        if (!Gen5Text.russianBlackCode(code)) return false
        return Gen5Text.isRussianBlack(code, msg.member(NAMES_BLACK.species)?.let { Gen5Text.lines(it) } ?: emptyList())
    }

    fun readNames(rom: Path): Names? = FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
        val header = handle.read(0L, 512)
        val code = header.asciiString(12, 4)
        val rev = header[30].toInt() and 0xff
        // These codes count only at revision 0; IMWE also needs its ROM content to match.
        val black2 = (code == "IREO" || code == "IRDO") && rev == 0 ||
            portIs(code, rev, GameKind.BLACK2, GameKind.WHITE2) ||
            code == "IMWE" && BoundlessBlack2.matches { off, len -> handle.read(off, len) }
        if (code in setOf("IRBO", "IRAO", "IRBF", "IRAF") && rev == 0 ||
            portIs(code, rev, GameKind.BLACK, GameKind.WHITE) || black2) {
            // The fourth code letter is the region, 'J' being Japanese.
            val banks = if (black2) NAMES_BLACK2 else if (code[3] == 'J') NAMES_BLACK_JA else NAMES_BLACK
            val narc = Narc(file(handle, header, banks.msg) ?: return@use null)
            // Black 2 ROMs are never decoded as Russian.
            val russian = !black2 && russianBlack(header, narc)
            fun lines(bank: Int): List<String> = narc.member(bank)?.let { Gen5Text.lines(it, russian) } ?: emptyList()
            val types = lines(banks.types)
            val items = lines(banks.items)
            val moves = lines(banks.moves)
            val species = lines(banks.species)
            val places = lines(banks.places)
            // A missing type list or an unlisted name falls back to 'E'.
            val typeLetter = FIGHTING[types.getOrNull(1)?.trim()?.uppercase()] ?: 'E'
            // Descriptions are kept only when their count equals the name count, so index i names
            // and describes the same entry.
            val itemText = lines(banks.itemText).takeIf { it.size == items.size } ?: emptyList()
            val moveText = lines(banks.moveText).takeIf { it.size == moves.size } ?: emptyList()
            val abilities = lines(banks.abilities)
            Names(species, moves, items, places, typeLetter, true, black2, itemText, moveText, russian, abilities)
        } else {
            val banks = when {
                // This check comes first; an IPKJ ROM that fails it falls through to the checks
                // below.
                code == "IPKJ" && OriginHeartGold.matches { off, len -> handle.read(off, len) } -> NAMES_ORIGIN
                isPlatinum(code, rev) -> NAMES_PLATINUM
                isDiamondPearl(code) -> NAMES_DIAMOND
                isHgss(code, rev) -> when (code[3]) {
                    'J' -> NAMES_HEARTGOLD_JA
                    'K' -> NAMES_HEARTGOLD_KO
                    else -> NAMES_HEARTGOLD
                }
                else -> return@use null
            }
            // A missing message archive makes the whole read return null.
            val narc = Narc(file(handle, header, banks.msg) ?: return@use null)
            fun lines(bank: Int): List<String> = narc.member(bank)?.let { Gen4Text.lines(it) } ?: emptyList()
            val types = lines(banks.types)
            val items = lines(banks.items)
            val moves = lines(banks.moves)
            val species = lines(banks.species)
            val places = lines(banks.places)
            val typeLetter = FIGHTING[types.getOrNull(1)?.trim()?.uppercase()] ?: 'E'
            val itemText = lines(banks.itemText).takeIf { it.size == items.size } ?: emptyList()
            val moveText = lines(banks.moveText).takeIf { it.size == moves.size } ?: emptyList()
            val abilities = lines(banks.abilities)
            Names(species, moves, items, places, typeLetter, itemDesc = itemText, moveDesc = moveText, abilities = abilities)
        }
    }

    // Non-retail tables are only returned while the save editor hacks are enabled.
    fun readGen5SaveTables(rom: Path): Gen5GameData? {
        val data = readGen5SaveTablesOf(rom) ?: return null
        return if (data.family == "retail" || SaveEditorHacks.enabled) data else null
    }
}
