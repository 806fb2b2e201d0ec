/*
 * Turns raw bytes read from Gen 6/7 3DS game memory into party, bag, trainer, box and battle data,
 * and sorts the loaded modules into a scene. A caller picks a Config with configFor and asks
 * ranges, trainerRanges or boxRanges for (address, length) pairs. It then passes the bytes, joined
 * in that same order, to read, readTrainer or readBoxes. Every Pokemon struct goes through decrypt
 * and then decode, and box entries go through decodeStored to rebuild their level and stats.
 * Battle helpers follow pointers through a Memory reader, and inHeap rejects any word outside the
 * two heap windows before it is followed.
 */
package com.garromex.app.n3ds

import com.garromex.app.companion.data.gen3ExperienceTables
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Gen 6/7 3DS memory map and Pokemon decryption - pure functions over bytes
// read through the emulator. Each supported game has its own Config.
object Gen6Reader {
    /**
     * A party copy is 260 bytes: the 232-byte stored struct plus 28 bytes that hold status, level,
     * HP and stats, and decrypt also decrypts these.
     */
    const val PARTY_SIZE = 0xE8 + 28
    const val STORED_SIZE = 0xE8
    const val BOX_COUNT = 31
    const val BOX_SLOTS = 30
    /**
     * A battle record reaches at least to the move table; battleMonBytes works out the real read
     * length for each config.
     */
    const val BATTLE_MON_BYTES = 336
    const val BATTLE_UI_BYTES = 24
    const val BATTLE_UI_SEARCH = 0x40000
    /**
     * In menuFromX, a MENU reading that lasts longer than this many milliseconds after X counts as
     * FIELD again.
     */
    const val X_MENU_MS = 2000L

    // Offset of the camera setup word and distance inside the camera object.
    const val CAMERA_SETUP = 0x64
    const val CAMERA_DISTANCE = 0x1c

    /**
     * sceneOf only uses the field-menu block when it is at least this long, because it reads the
     * word at 0 and the byte at 36.
     */
    const val FIELD_MENU_BYTES = 0x28
    /**
     * This is the default fieldHoldMask; holdsField tests it against the hold byte when
     * fieldHoldFrom is 0.
     */
    const val FIELD_HELD = 0x02

    // Offset of the battle pointer inside a battle record.
    const val RECORD_BATTLE = 0x210

    // Party count word behind the foe's party list.
    private const val PARTY_COUNT_AT = 0x18

    // Distance from a battler back to its owner's party-list pointer.
    private const val BATTLE_BACK = 116

    /**
     * When the battle module is loaded, any of these modules makes sceneOf report SCREEN instead
     * of BATTLE.
     */
    val BATTLE_SCREENS: Set<String> = setOf("DllStrInput")

    /**
     * These are offsets inside the battle UI block where a screen pointer may sit; battleUiBytes
     * reads up to the highest one plus 4, which is 0x1F4 bytes.
     */
    val XY_SCREENS = intArrayOf(0x114, 0x1c0, 0x1f0)

    /**
     * If the loaded modules are all in this set, sceneOf returns null instead of SCREEN.
     */
    val NOT_SCREENS: Set<String> = setOf("DllTitle", "DllBackGround", "DllSequence", "DllStartMenu")

    // Field modules that are menus even though the field module is loaded.
    val FIELD_TOUCH: Set<String> = setOf("DllReport", "DllPssMainMenu", "DllPssCharaMenu", "DllPssConfig",
        "DllPssFavorite", "DllPssIconSelect", "DllPssPlaySelect", "DllPssRuleSelect", "DllPssAssistPower")

    /**
     * These save-block offsets are relative to Config.bag, because trainerRanges and boxRanges add
     * c.bag to each one.
     */
    val XY_SAVE = SaveBlocks(
        playTime = 0x1170, misc = 0x3540, zukan = 0x1377C, eventWork = 0x13274,
        box = 0x1F064, boxLayout = 0x3684, hallOfFame = 0x170A0,
    )

    /**
     * Pocket offsets are relative to bag. These five pockets sit back to back, from 0x400 to 0xF68
     * (0xF68 = 0xE68 + 64 * 4), so ranges reads 0xB68 bytes of bag here.
     */
    val POKEMON_X_USA = Config(
        party = 0x8CE1CE8, partyStride = 484, partyStatsAt = 344,
        myStatus = 0x8C79C2C, bag = 0x8C67154, zone = 0x8C6709E,
        pockets = listOf(
            Pocket(0x400, 400, 0),
            Pocket(0xA40, 96, 4),
            Pocket(0xBC0, 106, 2),
            Pocket(0xD68, 64, 5),
            Pocket(0xE68, 64, 3),
        ),
        staticModule = 0x12B6000, fieldMenuRoot = 0x8C54044,
        fieldHold = 0x8D03400,
        battleUi = 0x8515980,
        bagUiAt = 0x170, screensAt = XY_SCREENS,
        camera = Camera(0x8C54044, intArrayOf(0xD8, 0x21C, 0xB0C), CAMERA_SETUP, 4, 8, CAMERA_DISTANCE),
        save = XY_SAVE,
    )

    // The legacy X build keeps the US layout with party, trainer, bag, zone and
    // field-hold words 16 bytes higher.
    val POKEMON_X_LEGACY = Config(
        party = POKEMON_X_USA.party + 16, partyStride = POKEMON_X_USA.partyStride,
        partyStatsAt = POKEMON_X_USA.partyStatsAt, myStatus = POKEMON_X_USA.myStatus + 16,
        bag = POKEMON_X_USA.bag + 16, zone = POKEMON_X_USA.zone + 16,
        pockets = POKEMON_X_USA.pockets,
        staticModule = 0x12BA000, fieldMenuRoot = POKEMON_X_USA.fieldMenuRoot,
        fieldHold = POKEMON_X_USA.fieldHold + 16,
        battleUi = 0x8515B00,
        bagUiAt = POKEMON_X_USA.bagUiAt, screensAt = POKEMON_X_USA.screensAt,
        camera = POKEMON_X_USA.camera,
        save = XY_SAVE,
    )

    /**
     * This config has no bagUiAt or screensAt, so battleUiBytes gives the 24-byte minimum. Its
     * field-menu block sits at 0x4C, not at the default 64.
     */
    val POKEMON_ORAS_USA = Config(
        party = 0x8CF727C, partyStride = 484, partyStatsAt = 344,
        myStatus = 0x8C7D350, bag = 0x8C6A880, zone = 0x8C6A7B2,
        pockets = POKEMON_X_USA.pockets,
        staticModule = 0x1307000, fieldMenuRoot = 0x8C57660, fieldMenuOffset = 0x4C,
        fieldHold = 0x8D1E3FC,
        battleUi = 0x852FCF0,
        camera = Camera(0x8C57660, intArrayOf(0xE8, 0x5C, 0xAF8), CAMERA_SETUP, 4, 8, CAMERA_DISTANCE),
        save = SaveBlocks(
            playTime = 0x1178, misc = 0x3548, zukan = 0x13774, eventWork = 0x1326C,
            box = 0x2F8C4, boxLayout = 0x367C, hallOfFame = 0x17BC8),
    )

    // Sun/Moon: menus, battlers and the camera are reached through pointer paths.
    val POKEMON_SM_USA = Config(
        party = 0x34195E10, partyStride = 484, partyStatsAt = 344,
        myStatus = 0x330D67D0, bag = 0x330D5934, zone = 0x300019AC,
        pockets = listOf(
            Pocket(0x000, 430, 0),
            Pocket(0x6B8, 184, 4),
            Pocket(0x998, 108, 2),
            Pocket(0xB48, 64, 5),
            Pocket(0xC48, 72, 3),
            Pocket(0xD68, 30, 4),
        ),
        staticModule = 0x869000,
        fieldHold = 0x30001A9C,
        battleMenu = 0x30000380, battleSubmenu = 0x30000380,
        battleMenuPath = intArrayOf(0x1D0, 0xC08), battleSubmenuPath = intArrayOf(0x1B8, 0x170),
        battlerPlayer = 0x30000404, battlerFoe = 0x30000420,
        playerPos = 0x300002A0, playerPosPath = intArrayOf(0x2A8, 0x3A4, 0x68),
        battleMovesAt = 0x1FC,
        camera = Camera(0x300002A0, intArrayOf(0x2A8), 0x374, 16, 20, 32, radians = true, turnsPad = false),
        languageAt = 53, nameAt = 56,
        save = SaveBlocks(
            playTime = 0x3FC58, misc = 0x3688, moneyAt = 4, badgesAt = -1,
            zukan = 0x238C, ownedAt = 0x88, seenAt = 0xF0, seenBytes = 0x8C,
            species = 807, eventWork = 0x1584, box = 0x3F04, boxLayout = 0x3918,
            boxCount = 32, layoutSize = 0x5E6,
            wallpapersAt = 0x5C0, currentBoxAt = 0x5E3,
        ),
        bagGen7 = true,
        fieldModule = "FieldRo", battleModule = "Battle",
        notScreens = setOf("Title", "TitleMenu", "Background", "SequencePlayer",
                           "LangSelect", "HeroSelect", "Object", "FieldMenu"),
        fieldTouch = emptySet(),
        fieldMenuWord = 0x300002A0, fieldHoldFrom = 3,
        fieldMenuPath = intArrayOf(0x2A8, 0x235), fieldHoldPath = intArrayOf(0x7C, 0x14C),
    )

    /**
     * This path is the same as the pointer path in the X camera config.
     */
    val CAMERA_PATH = intArrayOf(0xD8, 0x21C, 0xB0C)

    // Substruct orders, picked by bits 13-17 of the encryption constant modulo 24.
    private val BLOCK_ORDERS = arrayOf(
        "ABCD","ABDC","ACBD","ACDB","ADBC","ADCB",
        "BACD","BADC","BCAD","BCDA","BDAC","BDCA",
        "CABD","CADB","CBAD","CBDA","CDAB","CDBA",
        "DABC","DACB","DBAC","DBCA","DCAB","DCBA")

    // Follows a pointer chain from root: every intermediate word must point into
    // the heap, and the last offset is added to the final pointer.
    fun chained(root: Int, path: IntArray?, readWord: (Int) -> Int?): Int? {
        // An empty or null path means the root is itself the answer, and nothing is dereferenced.
        // For path [0x2A8, 0x235], the code reads word(root), then word(that + 0x2A8), and returns
        // that + 0x235. The result is an address, not the value stored there.
        if (path == null || path.isEmpty()) return root
        var address = readWord(root) ?: return null
        for (offset in path.dropLast(1)) {
            if (!inHeap(address)) return null
            // Each pointer is checked against inHeap before it is followed, so a zero or garbage
            // word stops the chain with null.
            address = readWord(address + offset) ?: return null
        }
        return if (inHeap(address)) address + path.last() else null
    }

    /**
     * There are two modes. When fieldHoldFrom is set, the low byte is compared with it: with 3, a
     * value of 0x104 gives 4 >= 3, which is true. Otherwise the word is masked: with the default
     * 0x02, a value of 3 gives 3 and 2, which is nonzero.
     */
    fun holdsField(c: Config, value: Int): Boolean =
        if (c.fieldHoldFrom != 0) (value and 0xff) >= c.fieldHoldFrom else (c.fieldHoldMask and value) != 0

    // One `modules` snapshot (newline-separated module names) -> a discrete scene,
    // or null when nothing but non-screen modules is loaded.
    fun sceneOf(modules: String, fieldMenu: ByteArray?, c: Config = POKEMON_X_USA): Scene? {
        // The snapshot is split on newlines, and empty lines are dropped, so a trailing newline
        // adds no name.
        val names = modules.split('\n').filter { it.isNotEmpty() }
        if (names.isEmpty()) return null
        if (names.contains(c.fieldModule)) {
            if (names.any { it in c.fieldTouch }) return Scene.MENU
            // Configs with a fieldMenuWord read a short block: byte 0 marks a menu, and an
            // optional byte 1 that passes holdsField turns it back into FIELD.
            if (c.fieldMenuWord != 0) {
                return if (fieldMenu != null && fieldMenu.isNotEmpty() && fieldMenu[0].toInt() != 0 &&
                    (fieldMenu.size < 2 || !holdsField(c, fieldMenu[1].toInt()))) Scene.MENU else Scene.FIELD
            }
            // Other configs need the full 40-byte block: a nonzero first word together with byte
            // 36 equal to 1 means MENU. A block that is missing or too short falls through to
            // FIELD.
            if (fieldMenu != null && fieldMenu.size >= FIELD_MENU_BYTES) {
                return if (ByteBuffer.wrap(fieldMenu).order(ByteOrder.LITTLE_ENDIAN).getInt(0) != 0 &&
                    fieldMenu[36].toInt() == 1) Scene.MENU else Scene.FIELD
            }
            return Scene.FIELD
        }
        if (names.contains(c.battleModule)) {
            if (names.any { it in BATTLE_SCREENS }) return Scene.SCREEN
            // A config with neither battleUi nor battleMenu cannot read battle input, so a battle
            // is reported as a plain SCREEN.
            return if (c.battleUi == 0 && c.battleMenu == 0) Scene.SCREEN else Scene.BATTLE
        }
        // Any loaded module outside notScreens is enough for SCREEN.
        return if (names.any { it !in c.notScreens }) Scene.SCREEN else null
    }

    // A menu reading that persists long after X was pressed from the field or a
    // battle is treated as the field again.
    fun menuFromX(c: Config, from: Scene, now: Scene?, sinceX: Long): Scene? =
        if (now == Scene.MENU && c.fieldMenuWord != 0 && (from == Scene.FIELD || from == Scene.BATTLE) &&
            sinceX > X_MENU_MS) Scene.FIELD else now

    /**
     * Gives the read length for the battle UI block, so that battleInput can see the bag pointer
     * and every screen pointer. For X this is max(24, 0x174, 0x1F4) = 0x1F4.
     */
    fun battleUiBytes(c: Config): Int {
        val bag = if (c.bagUiAt != 0) c.bagUiAt + 4 else 0
        val screens = (c.screensAt.maxOrNull() ?: -4) + 4
        return maxOf(BATTLE_UI_BYTES, maxOf(bag, screens))
    }

    /**
     * Returns an input code: 2 or 3 from state byte 23, then 5 when any screen pointer is in the
     * heap. If the words at 0, 4 and 12 are all zero, word 16 decides: 1 gives 4 (if the bag check
     * passes) and 2 gives 5. Anything else gives 0. battleInputSm maps its menus to the same
     * codes.
     */
    fun battleInput(ui: ByteArray?, bagUiAt: Int = 0, screensAt: IntArray = IntArray(0)): Int {
        if (ui == null || ui.size < BATTLE_UI_BYTES) return 0
        val b = ByteBuffer.wrap(ui).order(ByteOrder.LITTLE_ENDIAN)
        // The && binds tighter than ||, so without a bagUiAt the bag check always passes.
        fun bagUp(): Boolean = bagUiAt == 0 || ui.size >= bagUiAt + 4 && inHeap(b.getInt(bagUiAt))
        fun screenUp(): Boolean = screensAt.any { ui.size >= it + 4 && inHeap(b.getInt(it)) }
        when (ui[23].toInt()) {
            1 -> return 2
            2 -> return 3
        }
        if (screenUp()) return 5
        if (b.getInt(0) != 0 || b.getInt(4) != 0 || b.getInt(12) != 0) return 0
        return when (b.getInt(16)) {
            1 -> if (bagUp()) 4 else 0
            2 -> 5
            else -> 0
        }
    }

    // True when a 24-byte battle UI block at `at` looks like the open command menu.
    fun battleUiAtMenu(ui: ByteArray?, at: Int = 0): Boolean {
        // Needs two distinct heap pointers at 0 and 4, a zero word at 8, and a current word at 12
        // that is zero or equals one of those two. Word 16 and bytes 20 to 22 must be zero, and
        // state byte 23 must be 1 or 2.
        if (ui == null || ui.size < at + BATTLE_UI_BYTES) return false
        val b = ByteBuffer.wrap(ui).order(ByteOrder.LITTLE_ENDIAN)
        val first = b.getInt(at)
        val second = b.getInt(at + 4)
        val current = b.getInt(at + 12)
        val state = ui[at + 23].toInt()
        return inHeap(first) && inHeap(second) && first != second && b.getInt(at + 8) == 0 &&
            (current == 0 || current == first || current == second) &&
            b.getInt(at + 16) == 0 && ui[at + 20].toInt() == 0 && ui[at + 21].toInt() == 0 &&
            ui[at + 22].toInt() == 0 && (state == 1 || state == 2)
    }

    // Word-aligned addresses in a window starting at `from` that hold a battle menu block.
    fun battleUiCandidates(window: ByteArray, from: Int): List<Int> {
        val found = ArrayList<Int>()
        // Starts at the first offset that makes from + i a multiple of 4. For example, from =
        // 0x1002 gives i = 2, so the first candidate is 0x1004.
        var i = (4 - (from and 3)) and 3
        while (i + BATTLE_UI_BYTES <= window.size) {
            val state = window[i + 23].toInt()
            // The cheap state-byte test runs first; battleUiAtMenu repeats it and makes the full
            // check. The returned addresses are absolute: the window offset plus from.
            if ((state == 1 || state == 2) && battleUiAtMenu(window, i)) found.add(from + i)
            i += 4
        }
        return found
    }

    /**
     * The length must cover the four 14-byte move slots, and also the battle pointer when battleUi
     * is used. With the default 278 and a battleUi this is max(334, 0x214) = 532; for Sun/Moon it
     * is 0x1FC + 56 = 564.
     */
    fun battleMonBytes(c: Config): Int =
        maxOf(c.battleMovesAt + 56, if (c.battleUi != 0) RECORD_BATTLE + 4 else 0)

    fun commandPanel(ui: ByteArray?): Int {
        if (ui == null || ui.size < 4) return 0
        // Returns 0 when the first word is not a heap pointer, so callers can use 0 as the value
        // meaning no panel.
        return ByteBuffer.wrap(ui).order(ByteOrder.LITTLE_ENDIAN).getInt(0).takeIf { inHeap(it) } ?: 0
    }

    /**
     * The record layout is: species u16 at 12 (accepted from 1 to 809), max HP u16 at 14, HP u16
     * at 16 and level at 24. The four moves start at movesAt, 14 bytes apart, each with an id u16,
     * then PP and max PP bytes.
     */
    fun battleMon(rec: ByteArray?, movesAt: Int = 278): BattleMon? {
        if (rec == null || rec.size < movesAt + 56) return null
        val b = ByteBuffer.wrap(rec).order(ByteOrder.LITTLE_ENDIAN)
        val species = b.getShort(12).toInt() and 0xffff
        if (species == 0 || species > 809) return null
        // Empty or out-of-range move ids are skipped, not cut off, so the list may hold fewer than
        // four moves.
        val moves = (0 until 4).mapNotNull { i ->
            val o = movesAt + i * 14
            val id = b.getShort(o).toInt() and 0xffff
            if (id != 0 && id <= 1000) BattleMove(id, rec[o + 2].toInt() and 0xff, rec[o + 3].toInt() and 0xff)
            else null
        }
        // source (word 0) and battle (the word at RECORD_BATTLE) are only filled when the record
        // is long enough; otherwise they are 0, which inHeap rejects later.
        val full = rec.size >= RECORD_BATTLE + 4
        return BattleMon(species, rec[24].toInt() and 0xff, b.getShort(16).toInt() and 0xffff,
            b.getShort(14).toInt() and 0xffff, moves,
            if (full) b.getInt(0) else 0, if (full) b.getInt(RECORD_BATTLE) else 0)
    }

    /**
     * A null or short buffer reads as 0, so a failed memory read acts like a null pointer for
     * inHeap.
     */
    private fun word(b: ByteArray?, at: Int): Int =
        if (b != null && b.size >= at + 4) ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at) else 0

    // A battle param points at the Pokemon struct through its second word.
    fun paramMon(c: Config, param: Int, memory: Memory): Mon? {
        if (!inHeap(param)) return null
        // Reads the param's first two words; the second is the address of the Pokemon struct.
        val mon = word(memory.read(param, 8), 4)
        if (!inHeap(mon)) return null
        val stored = memory.read(mon, STORED_SIZE) ?: return null
        val stats = memory.read(mon + c.partyStatsAt, 28) ?: return null
        // Joins the 232 stored bytes with the 28 stats bytes at partyStatsAt to form the 260-byte
        // party layout that decode expects.
        return decode(stored + stats)
    }

    fun foeSide(c: Config, foe: BattleMon, memory: Memory): FoeSide? {
        // The active foe must decode and match the battle record's species; otherwise there is no
        // result.
        val active = paramMon(c, foe.source, memory)?.takeIf { it.species == foe.species } ?: return null
        // The owner's party-list pointer is the second word of the 8 bytes read at battle -
        // BATTLE_BACK.
        val team = if (inHeap(foe.battle)) word(memory.read(foe.battle - BATTLE_BACK, 8), 4) else 0
        // The list holds up to six 4-byte param words, followed by the count word at 0x18, so 0x1C
        // bytes are read.
        val list = if (inHeap(team)) memory.read(team, PARTY_COUNT_AT + 4) else null
        val count = word(list, PARTY_COUNT_AT)
        // Any doubt about the team, such as a bad count, the active param missing from the list,
        // or a member that fails to decode, falls back to a one-member team with index 0.
        if (list == null || count !in 1..6) return FoeSide(active, listOf(active), 0)
        val params = (0 until count).map { word(list, it * 4) }
        val index = params.indexOf(foe.source)
        if (index < 0) return FoeSide(active, listOf(active), 0)
        // The active foe is reused and not read again. The return inside the lambda leaves foeSide
        // itself, because map is inline.
        val mons = params.map { p ->
            if (p == foe.source) active
            else paramMon(c, p, memory) ?: return FoeSide(active, listOf(active), 0)
        }
        return FoeSide(active, mons, index)
    }

    /**
     * Packs trainerId into the low 16 bits and secretId into the high 16 bits, the same way decode
     * builds Mon.ot, so the comparison works.
     */
    fun isWild(foe: Mon, trainerId: Int, secretId: Int): Boolean =
        foe.ot == (trainerId.toLong() or (secretId.toLong() shl 16))

    /**
     * Each config serves two title ids; any other title returns null.
     */
    fun configFor(titleId: Long): Config? = when (titleId) {
        0x0004000000055D00L, 0x0004000000055E00L -> POKEMON_X_USA
        0x000400000E4C3100L, 0x000400000E4C3200L -> POKEMON_X_LEGACY
        0x000400000011C400L, 0x000400000011C500L -> POKEMON_ORAS_USA
        0x0004000000164800L, 0x0004000000175E00L -> POKEMON_SM_USA
        else -> null
    }

    // Trainer block, play time, misc block, dex flags and (if any) the hall of fame word.
    fun trainerRanges(c: Config): IntArray? = c.save?.let { s ->
        intArrayOf(c.myStatus, 0x170, c.bag + s.playTime, 4, c.bag + s.misc, 16,
            c.bag + s.zukan + s.ownedAt, dexLength(s)) +
            (if (s.hallOfFame >= 0) intArrayOf(c.bag + s.hallOfFame, 2) else intArrayOf())
    }

    /**
     * Covers the owned flags from ownedAt through the end of the last seen set. For the defaults:
     * 104 - 8 + 96 * 4 = 480 bytes. For Sun/Moon: 0x68 + 0x8C * 4 = 664.
     */
    private fun dexLength(s: SaveBlocks): Int = s.seenAt - s.ownedAt + s.seenBytes * s.seenSets

    // Reads the concatenation of trainerRanges(); dex flags start at 388
    // (trainer block 368 + play time 4 + misc 16).
    fun readTrainer(c: Config, bytes: ByteArray): Trainer? {
        val s = c.save ?: return null
        // The bytes must reach at least the end of the dex flags. The two hall-of-fame bytes are
        // checked separately below.
        if (bytes.size < dexLength(s) + 388) return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The name has at most 13 UTF-16 units, cut at the first NUL. An empty name gives null.
        val name = String(bytes, c.nameAt, 26, Charsets.UTF_16LE).substringBefore('\u0000')
        if (name.isEmpty()) return null
        // Seen sets are placed relative to ownedAt, because the dex range begins at ownedAt. For
        // the defaults: 104 + 388 - 8 = 484.
        val seenBase = s.seenAt + 388 - s.ownedAt
        val caught = BooleanArray(s.species + 1)
        val seen = BooleanArray(s.species + 1)
        // Flag i holds dex number i + 1, at byte i >> 3 and bit i & 7. For example, number 25 uses
        // byte 3 with mask 0x01. Both arrays keep index 0 unused.
        for (i in 0 until s.species) {
            val at = i ushr 3
            val bit = 1 shl (i and 7)
            val own = (bytes[388 + at].toInt() and bit) != 0
            caught[i + 1] = own
            // Owned implies seen; otherwise any of the seenSets blocks, each seenBytes long, can
            // mark a species as seen.
            seen[i + 1] = own || (0 until s.seenSets).any { set ->
                (bytes[set * s.seenBytes + seenBase + at].toInt() and bit) != 0
            }
        }
        val fameAt = 388 + dexLength(s)
        // Champion needs a configured hallOfFame word that was actually read, holding a value from
        // 1 to species.
        val champion = s.hallOfFame >= 0 && bytes.size >= dexLength(s) + 390 &&
            (b.getShort(fameAt).toInt() and 0xffff) in 1..s.species
        // The trainer block starts at offset 0: id at 0, secret id at 2, and the female flag at
        // byte 5. Play time starts at 368 (hours u16, minutes byte). The misc block starts at 372,
        // where moneyAt and badgesAt point. Money is read as unsigned.
        return Trainer(name, b.getShort(0).toInt() and 0xffff, (bytes[5].toInt() and 0xff) == 1,
            b.getInt(s.moneyAt + 372).toLong() and 0xffffffffL,
            b.getShort(368).toInt() and 0xffff, bytes[370].toInt() and 0xff,
            if (s.badgesAt < 0) -1 else bytes[s.badgesAt + 372].toInt() and 0xff,
            caught.count { it }, seen.count { it }, caught, seen, champion,
            b.getShort(2).toInt() and 0xffff)
    }

    fun ranges(c: Config): IntArray {
        // These are four (address, length) pairs: six party slots, the 0x170-byte trainer block,
        // the bag span across all pockets, and the 2-byte zone. read expects them joined in this
        // order.
        return intArrayOf(c.party, c.partyStride * 6, c.myStatus, 0x170,
            c.bag + bagStart(c), bagEnd(c) - bagStart(c), c.zone, 2)
    }

    private fun bagStart(c: Config): Int = c.pockets.minOf { it.offset }

    private fun bagEnd(c: Config): Int = c.pockets.maxOf { it.offset + it.capacity * 4 }

    fun read(c: Config, bytes: ByteArray): Sample? {
        // For X the layout is: party 2904 bytes, bag from 3272, and zone at 3272 + 2920 = 6192.
        // The size check only reaches the zone start; a zone that was not read gives -1.
        val partyLen = c.partyStride * 6
        val bagLo = bagStart(c)
        val bagOff = partyLen + 0x170
        val zoneOff = bagEnd(c) - bagLo + bagOff
        if (bytes.size < zoneOff) return null

        // Slots that are empty or fail the checksum are dropped, so list positions do not match
        // party slot numbers.
        val party = (0 until 6).mapNotNull { i ->
            val o = i * c.partyStride
            val struct = bytes.copyOfRange(o, o + STORED_SIZE) +
                bytes.copyOfRange(o + c.partyStatsAt, o + c.partyStatsAt + 28)
            decode(struct)
        }
        // The language byte is read from the trainer block, which follows the party bytes.
        val language = bytes[partyLen + c.languageAt].toInt() and 0xff
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        val items = mutableListOf<Item>()
        for (p in c.pockets) {
            val pocketItems = mutableListOf<Item>()
            for (slot in 0 until p.capacity) {
                var o = bagOff + (p.offset - bagLo) + slot * 4
                val id: Int; val count: Int
                // For example, the packed word 0x2801 gives id 0x2801 and 0x3FF = 1 and count
                // 0x2801 >> 10 = 10. Gen 6 stores two u16 values, the id and then the count.
                if (c.bagGen7) {
                    val w = b.getInt(o)              // gen 7: 10-bit id, 10-bit count
                    id = w and 0x3FF
                    count = (w ushr 10) and 0x3FF
                } else {
                    id = b.getShort(o).toInt() and 0xffff; o += 2
                    count = b.getShort(o).toInt() and 0xffff
                }
                // A pocket is read up to its first empty slot; later slots are not read.
                if (id == 0) break
                pocketItems += Item(id, count, p.companionPocket)
            }
            items.addAll(pocketItems)
        }
        val zone = if (bytes.size >= zoneOff + 2)
            b.getShort(zoneOff).toInt() and 0xffff else -1
        return Sample(party, language, items, zone)
    }

    fun decrypt(raw: ByteArray): ByteArray? {
        if (raw.size < STORED_SIZE) return null
        val src = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        // Word 0 (the encryption constant) seeds the LCG and selects the block order.
        val pid = src.getInt(0).toLong() and 0xffffffffL
        // Party copies carry 28 more encrypted bytes, keyed afresh from the constant.
        val encryptedEnd = if (raw.size < PARTY_SIZE) STORED_SIZE else PARTY_SIZE
        // The output is always 260 bytes. A 232-byte input is padded with zeros, so its party
        // fields read as 0. Bytes 0 to 7 are copied without change.
        val decrypted = raw.copyOf(PARTY_SIZE)
        val out = ByteBuffer.wrap(decrypted).order(ByteOrder.LITTLE_ENDIAN)
        var state = pid
        var offset = 8
        while (offset < encryptedEnd) {
            if (offset == STORED_SIZE) state = pid
            // Each 16-bit unit is XORed with the high half of the next LCG state. The reset at
            // STORED_SIZE makes the party tail start again from the constant.
            state = (state * 0x41C64E6D + 0x6073) and 0xffffffffL
            val pad = (state ushr 16).toInt()
            out.putShort(offset, ((src.getShort(offset).toInt() xor pad) and 0xffff).toShort())
            offset += 2
        }
        // Only values 0 to 23 are distinct orders; 24 to 31 wrap to 0 to 7. For example, 26 % 24 =
        // 2 selects ACBD: the block stored second (C) moves to the third slot, and the third (B)
        // moves to the second.
        val order = BLOCK_ORDERS[(((pid ushr 13) and 0x1FL) % 24).toInt()]
        val shuffled = decrypted.copyOf(decrypted.size)
        for (i in 0 until 4) {
            System.arraycopy(decrypted, 8 + i * 56, shuffled,
                8 + "ABCD".indexOf(order[i]) * 56, 56)
        }

        val check = ByteBuffer.wrap(shuffled).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0
        var checksum = 8
        // The u16 units from 8 up to 232, summed mod 65536, must equal the u16 at 6; otherwise the
        // struct is treated as empty or corrupt.
        while (checksum < STORED_SIZE) {
            sum = (sum + (check.getShort(checksum).toInt() and 0xffff)) and 0xffff
            checksum += 2
        }
        if (sum != (check.getShort(6).toInt() and 0xffff)) return null
        return shuffled
    }

    // Stored (box) Pokemon carry no level or stats; with personal data they are
    // derived from experience, base stats, IVs, EVs and nature.
    fun decodeStored(raw: ByteArray, info: List<Gen6Personal.Info>?): Mon? {
        // Only the stored 232 bytes are decoded, so level, HP and stats are 0 until they are
        // filled in below. With no personal data or growth table, that Mon is returned as it is.
        val mon = decode(raw.copyOf(STORED_SIZE)) ?: return null
        if (info == null) return mon
        val p = info.getOrNull(Gen6Personal.index(info, mon.species, mon.form)) ?: return mon
        val table = gen3ExperienceTables.getOrNull(p.growth) ?: return mon
        // The level is the highest from 2 to 100 whose experience threshold is at most exp, and 1
        // if none is.
        val level = (2..100).lastOrNull { table[it] <= mon.exp } ?: 1
        // For example, base 100, IV 31, EV 252 at level 50 gives (200 + 31 + 63) * 50 / 100 = 147.
        // HP is then 147 + 50 + 10 = 207, and another stat is 152.
        fun raw(stat: Int): Int = (p.stats[stat] * 2 + mon.ivs[stat] + mon.evs[stat] / 4) * level / 100
        // Shedinja always has 1 HP.
        val maxHp = if (mon.species != 292) raw(0) + level + 10 else 1
        // up and down index the five non-HP stats. Natures where both are equal (0, 6, 12, 18, 24)
        // change nothing. For example, nature 3 raises stats[0] and lowers stats[3], so 152
        // becomes 167 and 136 respectively.
        val up = mon.nature / 5
        val down = mon.nature % 5
        val stats = IntArray(5) { i ->
            var value = raw(i + 1) + 5
            if (up != down && mon.nature in 0 until 25) {
                if (i == up) value = value * 110 / 100
                else if (i == down) value = value * 90 / 100
            }
            value
        }
        // Box Pokemon are returned at full HP.
        return mon.copy(level = level, hp = maxHp, maxHp = maxHp, stats = stats)
    }

    /**
     * There are two pairs: the box layout block (names, wallpapers, current box), then every box
     * slot. For X the slots take 31 * 30 * 232 = 215,760 bytes.
     */
    fun boxRanges(c: Config): IntArray? = c.save?.let { s ->
        intArrayOf(c.bag + s.boxLayout, s.layoutSize, c.bag + s.box, s.boxCount * BOX_SLOTS * STORED_SIZE)
    }

    // Reads the concatenation of boxRanges(); null while every box name is empty.
    fun readBoxes(bytes: ByteArray, info: List<Gen6Personal.Info>?, s: SaveBlocks = XY_SAVE): Boxes? {
        // The default is the X/Y layout, so other games must pass their own SaveBlocks.
        val layoutSize = s.layoutSize
        val boxCount = s.boxCount
        if (bytes.size < boxCount * BOX_SLOTS * STORED_SIZE + layoutSize) return null
        // Each name is 34 bytes, at most 17 UTF-16 units. For the defaults the 31 names end at
        // 1054, which is exactly where wallpapersAt starts.
        val names = List(boxCount) { String(bytes, it * 34, 34, Charsets.UTF_16LE).substringBefore('\u0000') }
        if (names.none { it.isNotEmpty() }) return null
        val mons = List(boxCount) { box ->
            List(BOX_SLOTS) { slot ->
                val o = (box * BOX_SLOTS + slot) * STORED_SIZE + layoutSize
                // Empty slots decode to null and stay in place, so positions match box slots.
                decodeStored(bytes.copyOfRange(o, o + STORED_SIZE), info)
            }
        }
        // A current-box byte outside the range is clamped to the first or the last box.
        val current = (bytes[s.currentBoxAt].toInt() and 0xff).coerceIn(0, boxCount - 1)
        val wallpapers = List(boxCount) { bytes[s.wallpapersAt + it].toInt() and 0xff }
        return Boxes(current, names, wallpapers, mons)
    }

    fun decode(raw: ByteArray): Mon? {
        val d = decrypt(raw) ?: return null
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        // Species 0 marks an empty struct.
        val species = b.getShort(8).toInt() and 0xffff
        if (species == 0) return null
        val ss = String(d, 64, 24, Charsets.UTF_16LE).substringBefore('\u0000')

        val pidWord = b.getInt(24).toLong()
        val trainerId = b.getShort(12).toInt() and 0xffff
        val secretId = b.getShort(14).toInt() and 0xffff
        // The result is shiny when TID ^ SID ^ PID high ^ PID low is below 16. For example, TID
        // 0x1234, SID 0 and PID 0x12340005 give 5.
        val shiny = ((trainerId xor secretId xor ((pidWord and 0xffffffffL) ushr 16).toInt() xor
            (pidWord and 0xffffL).toInt()) and 0xffff) < 16

        val encryptionConstant = b.getInt(0).toLong() and 0xffffffffL
        // In byte 29, bit 1 means female, bit 2 means genderless, and bits 3 to 7 give the form.
        val fmo = d[29].toInt() and 0xff
        val heldItem = b.getShort(10).toInt() and 0xffff
        val form = (fmo ushr 3)
        // The IV word packs six 5-bit IVs from bit 0 upward, and bit 30 is the egg flag.
        val ivWord = b.getInt(116)
        return Mon(encryptionConstant, species, form, female = (fmo and 2) != 0,
            heldItem = heldItem,
            ability = d[20].toInt() and 0xff,
            nature = d[28].toInt() and 0xff,
            exp = b.getInt(16).toLong() and 0xffffffffL,
            nickname = ss,
            moves = IntArray(4) { b.getShort(90 + it * 2).toInt() and 0xffff },
            pp = IntArray(4) { d[98 + it].toInt() and 0xff },
            isEgg = ((ivWord ushr 30) and 1) == 1, shiny = shiny,
            level = d[236].toInt() and 0xff,
            hp = b.getShort(240).toInt() and 0xffff, maxHp = b.getShort(242).toInt() and 0xffff,
            status = b.getInt(232),
            stats = IntArray(5) { b.getShort(244 + it * 2).toInt() and 0xffff },
            genderless = (d[29].toInt() and 4) != 0,
            ivs = IntArray(6) { (ivWord ushr (it * 5)) and 0x1F },
            evs = IntArray(6) { d[30 + it].toInt() and 0xff },
            // Byte 147 picks which of the two friendship bytes is current.
            friendship = (if ((d[147].toInt() and 0xff) == 1) d[162] else d[202]).toInt() and 0xff,
            ot = trainerId.toLong() or (secretId.toLong() shl 16),
        )
    }

    /**
     * Maps the Sun/Moon menu and submenu words to the same input codes that battleInput returns.
     * For example, menu 1 with submenu 3 gives 4; an unknown pair gives 0.
     */
    fun battleInputSm(menu: Int, submenu: Int): Int = when (menu) {
        1 -> when (submenu) {
            2 -> 5
            3 -> 4
            else -> 0
        }
        2 -> 3
        5 -> 2
        else -> 0
    }

    /**
     * Every pointer is checked here before it is followed. The two windows contain all the config
     * addresses, for example 0x8CE1CE8 and 0x34195E10.
     */
    fun inHeap(a: Int): Boolean = a in 0x08000000 until 0x10000000 || a in 0x30000000 until 0x40000000

    /**
     * input uses the codes of battleInput and battleInputSm.
     */
    data class Battle(val input: Int, val player: BattleMon?, val foe: BattleMon?)

    /**
     * source and battle hold raw pointers, and 0 means they were not read.
     */
    data class BattleMon(val species: Int, val level: Int, val hp: Int, val maxHp: Int,
                         val moves: List<BattleMove>, val source: Int = 0, val battle: Int = 0)

    data class BattleMove(val id: Int, val pp: Int, val maxPp: Int)

    /**
     * mons is indexed by box and then slot, and holds null for an empty slot.
     */
    class Boxes(val current: Int, val names: List<String>, val wallpapers: List<Int>,
                val mons: List<List<Mon?>>)

    class Camera(val root: Int, val path: IntArray, val setupAt: Int,
                 val pitch: Int, val yaw: Int, val distance: Int,
                 val radians: Boolean = false, val turnsPad: Boolean = true)

    /**
     * A zero or null field turns its feature off. Without battleUi and battleMenu, sceneOf reports
     * battles as SCREEN. fieldMenuWord 0 selects the 40-byte field-menu check, and fieldHoldFrom 0
     * selects fieldHoldMask.
     */
    class Config(
        val party: Int, val partyStride: Int, val partyStatsAt: Int,
        val myStatus: Int, val bag: Int, val zone: Int,
        val pockets: List<Pocket>,
        val staticModule: Int = 0, val fieldMenuRoot: Int = 0,
        val fieldMenuOffset: Int = 64,
        val fieldHold: Int = 0,
        val battleUi: Int = 0,
        val panelPlayer: Int = 0xdc, val panelFoe: Int = 0xe4,
        val bagUiAt: Int = 0, val screensAt: IntArray = IntArray(0),
        val battleMenu: Int = 0, val battleSubmenu: Int = 0,
        val battleMenuPath: IntArray? = null, val battleSubmenuPath: IntArray? = null,
        val battlerPlayer: Int = 0, val battlerFoe: Int = 0,
        val playerPos: Int = 0, val playerPosPath: IntArray? = null,
        val battleMovesAt: Int = 278,
        val camera: Camera? = null,
        val languageAt: Int = 45,
        val nameAt: Int = 72,
        val save: SaveBlocks? = null,
        val bagGen7: Boolean = false,
        val fieldModule: String = "DllField",
        val battleModule: String = "DllBattle",
        val notScreens: Set<String> = NOT_SCREENS,
        val fieldTouch: Set<String> = FIELD_TOUCH,
        val fieldMenuWord: Int = 0,
        val fieldHoldMask: Int = FIELD_HELD,
        val fieldHoldFrom: Int = 0,
        val fieldMenuPath: IntArray? = null,
        val fieldHoldPath: IntArray? = null,
    )

    /**
     * activeIndex is 0 whenever foeSide falls back to a one-member team.
     */
    class FoeSide(val active: Mon, val team: List<Mon>, val activeIndex: Int)

    data class Item(val id: Int, val count: Int, val pocket: Int)

    interface Memory {
        // A null result is treated as a failed read by every caller here.
        fun read(address: Int, n: Int): ByteArray?
    }

    /**
     * copy() shares the IntArray fields instead of duplicating them.
     */
    data class Mon(val encryptionConstant: Long, val species: Int, val form: Int, val female: Boolean,
                   val heldItem: Int, val ability: Int, val nature: Int,
                   val exp: Long, val nickname: String, val moves: IntArray,
                   val pp: IntArray, val isEgg: Boolean, val shiny: Boolean,
                   val level: Int, val hp: Int, val maxHp: Int, val status: Int,
                   val stats: IntArray, val genderless: Boolean = false,
                   val ivs: IntArray = IntArray(6), val evs: IntArray = IntArray(6),
                   val friendship: Int = 0, val ot: Long = 0)

    /**
     * offset is relative to Config.bag, capacity counts 4-byte slots, and companionPocket is
     * copied to each Item.
     */
    class Pocket(val offset: Int, val capacity: Int, val companionPocket: Int)

    class Sample(val party: List<Mon>, val language: Int, val bag: List<Item>,
                 val zone: Int = -1)

    /**
     * Block offsets are relative to Config.bag, and moneyAt and badgesAt are relative to misc. A
     * negative badgesAt or hallOfFame means the game has none, so readTrainer reports -1 badges or
     * no champion.
     */
    class SaveBlocks(
        val playTime: Int, val misc: Int,
        val moneyAt: Int = 8, val badgesAt: Int = 12,
        val zukan: Int,
        val ownedAt: Int = 8, val seenAt: Int = 104, val seenBytes: Int = 96, val seenSets: Int = 4,
        val species: Int = 721,
        val eventWork: Int, val box: Int, val boxLayout: Int,
        val boxCount: Int = BOX_COUNT, val layoutSize: Int = 1088,
        val wallpapersAt: Int = 1054, val currentBoxAt: Int = 1087,
        val hallOfFame: Int = -1,
    )

    enum class Scene { FIELD, MENU, SCREEN, BATTLE }

    /**
     * caught and seen are indexed by dex number, with index 0 unused.
     */
    class Trainer(val name: String, val trainerId: Int, val female: Boolean, val money: Long,
                  val hours: Int, val minutes: Int, val badges: Int,
                  val dexCaught: Int, val dexSeen: Int,
                  val caught: BooleanArray = BooleanArray(0), val seen: BooleanArray = BooleanArray(0),
                  val champion: Boolean = false, val secretId: Int = 0)
}
