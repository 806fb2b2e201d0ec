package com.garromex.app.companion.data

/** Reads a game's party menu — its state and party — for switching. */
interface GbPartySwitch {
    fun party(r: MemoryReader): List<GbPartyMon>

    val hasCancel: Boolean

    /** The party slot of the mon that's out. */
    fun outSlot(r: MemoryReader): Int

    fun menu(r: MemoryReader): GbPartyMenu?

    /** The submenu cell for [action]. */
    fun actionCell(action: Int): Int =
        when (action) {
            // Actions 1 and 2 trade places in the submenu, and every action past 2 maps to cell 3.
            0 -> 0
            1 -> 2
            2 -> 1
            else -> 3
        }

    /** The battle menu's cursor position. */
    fun battleMenu(r: MemoryReader): Pair<Int, Int>
}

/** Reads one byte from a core memory image. */
internal fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xFF

/** Reads one big-endian 16-bit value from a core memory image. */
internal fun be16(b: ByteArray, o: Int): Int = (u8(b, o) shl 8) or u8(b, o + 1)

/** Builds a Gen 1 party identity from species, OT ID and DV bytes. */
fun gen1MonKey(raw: ByteArray, off: Int): Long =
    gbMonKey(u8(raw, off), be16(raw, off + 12), be16(raw, off + 27))

/** Builds a Gen 2 party identity from species, OT ID and DV bytes. */
fun gen2MonKey(raw: ByteArray, off: Int): Long =
    gbMonKey(u8(raw, off), be16(raw, off + 6), be16(raw, off + 21))

/** Packs species, OT ID and DVs into one key. */
fun gbMonKey(species: Int, otId: Int, dvs: Int): Long =
    (otId.toLong() and 0xFFFFL shl 16) or
        (species.toLong() and 0xFFL shl 32) or
        (dvs.toLong() and 0xFFFFL)

/** The DVs from the Atk/Def and Spd/Spc bytes as HP, Atk, Def, Spe, SpAtk, SpDef; HP is built
 *  from the low bits of the other four, and both specials share one DV. */
fun gbDvs(atkDef: Int, spdSpc: Int): List<Int> {
    val atk = atkDef shr 4; val def = atkDef and 0xF; val spd = spdSpc shr 4; val spc = spdSpc and 0xF
    val hp = ((atk and 1) shl 3) or ((def and 1) shl 2) or ((spd and 1) shl 1) or (spc and 1)
    return listOf(hp, atk, def, spd, spc, spc)
}

/** Reads Gen 1's party menu in battle: the party list or a mon's submenu,
 *  each confirmed by the cursor tile drawn at the selected row. */
fun readGen1PartyMenu(r: MemoryReader, cfg: Gen1Config): GbPartyMenu? {
    // A zero address means the build doesn't locate the menu.
    if (cfg.topMenuItemY == 0L || cfg.partyMenuType == 0L) return null
    val battle = u8(r.readCoreMemory(cfg.isInBattle, 1), 0)
    if (battle != 1 && battle != 2) return null

    // The five bytes are x, y, top, an unused byte, and maxItem.
    val hdr = r.readCoreMemory(cfg.topMenuItemY, 5)
    val x = u8(hdr, 0)
    val y = u8(hdr, 1)
    val top = u8(hdr, 2)
    val maxItem = u8(hdr, 4)
    fun cursorAt(index: Int): Boolean {
        if (index !in 0..17 || y >= 20) return false
        // The tile map is 20 tiles per row over 18 rows, so this reads row [index], column y.
        return u8(r.readCoreMemory(cfg.tileMap + index * 20 + y, 1), 0) == TILE_CURSOR
    }
    if (x == GEN1_SUBMENU_TOP && y == 12 && maxItem == 2 && top <= 2) {
        // Submenu rows are two tiles apart from row 12, so top = 1 checks row 14.
        return if (cursorAt(x + top * 2)) GbPartyMenu(true, top) else null
    }
    if (x != 1 || y != 0 || top > maxItem) return null

    val count = u8(r.readCoreMemory(cfg.partyCount, 1), 0)
    val type = u8(r.readCoreMemory(cfg.partyMenuType, 1), 0)
    // The list rows must match the party exactly, with maxItem as the last slot.
    if (count !in 1..6 || maxItem != count - 1) return null
    if (type != GEN1_NORMAL_PARTY_MENU && type != cfg.battlePartyMenu) return null
    if (!cursorAt(x + top * 2)) return null
    return GbPartyMenu(false, top, type == cfg.battlePartyMenu)
}

/** Reads Gen 2's party menu in battle from the 2-D menu state: the party list
 *  (whose last row is cancel) or a mon's submenu, each confirmed by the cursor
 *  tile drawn at the selected row. */
fun readGen2PartyMenu(r: MemoryReader, cfg: Gen2Config): GbPartyMenu? {
    val battle = u8(r.readCoreMemory(cfg.battleMode, 1), 0)
    if (battle != 1 && battle != 2) return null

    val h = r.readCoreMemory(cfg.menu2D, 7)
    val x = u8(h, 0)
    val y = u8(h, 1)
    val count = u8(h, 2)
    val columns = u8(h, 3)
    val wrap = u8(h, 6)
    val item = u8(r.readCoreMemory(cfg.menuCursor, 1), 0)
    // Only a one-column menu whose wrap byte is 0x20 and whose 1-based item is within count is
    // accepted.
    if (columns != 1 || wrap != 0x20 || item !in 1..count) return null
    fun cursorAt(cell: Int): Boolean {
        // With x = 1, cell 3 is at row 5.
        val index = (cell - 1) * 2 + x
        if (index >= 18 || y >= 20) return false
        return u8(r.readCoreMemory(cfg.tileMap + index * 20 + y, 1), 0) == cfg.cursorTile
    }
    if (!cursorAt(item)) return null

    if (x == GEN2_SUBMENU_TOP && y == (if (cfg.polished) POLISHED_SUBMENU_LEFT else cfg.switchMenuLeft) && count == 3) {
        return GbPartyMenu(true, item - 1)
    }
    if (x != 1 || y != 0) return null
    val party = u8(r.readCoreMemory(cfg.partyCount, 1), 0)
    val action = u8(r.readCoreMemory(cfg.partyMenuAction, 1), 0)
    // The list has one row past the party, which is cancel.
    if (party !in 1..6 || count != party + 1) return null
    if (action != GEN2_CHOOSE_POKEMON && action != GEN2_SWITCH) return null
    // Party rows map to 0-based slots, and the last row maps to GB_PARTY_CANCEL.
    return GbPartyMenu(false, if (item == count) GB_PARTY_CANCEL else item - 1, action == GEN2_SWITCH)
}

/** Offset added to submenu rows in [GbPartyMenu.pollCursor]. */
const val GB_SUBMENU_CURSOR = 16
/** The party list cursor value for the cancel row. */
const val GB_PARTY_CANCEL = 7
/** Gen 1's party menu type for the plain party list. */
private const val GEN1_NORMAL_PARTY_MENU = 0
/** Top row of Gen 1's mon submenu. */
private const val GEN1_SUBMENU_TOP = 12
// Gen 2 party menu actions: choosing a Pokémon and switching.
private const val GEN2_CHOOSE_POKEMON = 0
private const val GEN2_SWITCH = 2
/** Top row of Gen 2's mon submenu. */
private const val GEN2_SUBMENU_TOP = 12
/** Left column of the mon submenu in polished builds. */
private const val POLISHED_SUBMENU_LEFT = 11
/** Gen 1's menu cursor tile. */
private const val TILE_CURSOR = 0xED
