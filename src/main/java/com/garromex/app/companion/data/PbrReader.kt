package com.garromex.app.companion.data

/**
 * Reads the battle telemetry from the game's memory through a [MemoryReader]. Values are
 * big-endian.
 */
object PbrReader {
    const val ROOT = 0x80628890L
    private const val SYSTEM_CONTEXT = 0x30
    private const val SYSTEM_PARTIES = 0x68
    private const val CONTEXT_SELECTION = 0x00
    private const val CONTEXT_PARTY_SLOTS = 0x219C
    private const val CONTEXT_PARTY_ORDER = 0x312C
    private const val CONTEXT_BATTLERS = 0x2D40

    private const val RECORD_SIZE = 164
    private const val BATTLER_SIZE = 192

    // Values of the selection byte in the battle context.
    const val SELECTING_ACTION = 0x01
    const val SELECTING_MOVE = 0x03
    const val SELECTING_PARTY = 0x09

    const val MENU_PARTY = 0x1E
    const val PARTY_SCREEN = 0x804FE3D4L
    const val LAST_MENU = 0x80626EACL
    const val FOCUS = 0x80626E9BL

    private val NO_BATTLER = BattleMon(0, 0, 0, 0, 0, 0, 0L, IntArray(4), IntArray(4))

    // Substructure orders, indexed by ((personality >> 13) & 31) % 24.
    private val ORDERS = arrayOf(
        "ABCD", "ABDC", "ACBD", "ACDB", "ADBC", "ADCB", "BACD", "BADC", "BCAD", "BCDA", "BDAC", "BDCA",
        "CABD", "CADB", "CBAD", "CBDA", "CDAB", "CDBA", "DABC", "DACB", "DBAC", "DBCA", "DCAB", "DCBA",
    )

    /**
     * Holds four NO_BATTLER entries, so callers can index battlers 0..3 even when the pointers are
     * invalid.
     */
    private val EMPTY = Telemetry(
        0L, false, false, 0, 0, -1, 0, 0, 0, 0, emptyList(), List(4) { NO_BATTLER }, 0, emptyList(),
    )

    /** Whether the party screen is shown; false when the read fails. */
    fun partyScreen(r: MemoryReader): Boolean =
        runCatching { r.readCoreMemory(PARTY_SCREEN, 1).u8(0) == 1 }.getOrDefault(false)

    /**
     * Unlike [partyScreen], a failed read here propagates to the caller.
     */
    fun lastMenu(r: MemoryReader): Int = r.readCoreMemory(LAST_MENU, 1).u8(0)

    /** The six party-order bytes of the battle context; empty when the pointers are invalid. */
    fun partyOrder(r: MemoryReader): IntArray {
        val root = word(r, ROOT)
        if (!valid(root)) return IntArray(0)
        val ctx = word(r, root + SYSTEM_CONTEXT)
        if (!valid(ctx)) return IntArray(0)
        val bytes = r.readCoreMemory(ctx + CONTEXT_PARTY_ORDER, 6)
        return IntArray(6) { bytes.u8(it) }
    }

    /**
     * Reads both parties and the four battlers. Returns [EMPTY] when the root or context pointer
     * is invalid.
     */
    fun read(r: MemoryReader): Telemetry {
        val root = word(r, ROOT)
        if (!valid(root)) return EMPTY
        // One 120-byte read covers the context pointer at 0x30 and both party pointers at 0x68 and
        // 0x6C.
        val head = r.readCoreMemory(root, 120)
        val ctx = head.u32(SYSTEM_CONTEXT)
        if (!valid(ctx)) return EMPTY

        val battlers = r.readCoreMemory(ctx + CONTEXT_BATTLERS, 4 * BATTLER_SIZE)
            .let { b -> List(4) { i -> battler(b, i * BATTLER_SIZE) } }
        val phase = r.readCoreMemory(ctx + CONTEXT_SELECTION, 1).u8(0)
        val party = List(2) { slot ->
            val rec = head.u32(SYSTEM_PARTIES + 4 * slot)
            if (!valid(rec)) return@List emptyList<Mon>()
            // The count is clamped to 0..6, because the record buffer below holds only six
            // records.
            val count = r.readCoreMemory(rec + 4, 4).u32(0).toInt().coerceIn(0, 6)
            val bytes = r.readCoreMemory(rec + 8, RECORD_SIZE * 6)
            (0 until count).mapNotNull { i -> record(bytes, i * RECORD_SIZE) }
        }

        val ours = party[0]
        val rivalParty = party[1]
        // Battlers whose personality belongs to a shiny party member are marked shiny.
        val shiny = (ours + rivalParty).filter { it.shiny }.map { it.personality }.toSet()
        // Battler 1's personality locates the rival's active member; rivalActive is -1 when no
        // rival member matches.
        val active = battlers[1].personality
        // Any species in battler slot 2 means a double battle.
        val doubles = battlers[2].species != 0
        val marked = battlers.map {
            // Personality 0 is excluded, so empty battlers are never marked shiny.
            if (it.personality != 0L && it.personality in shiny) it.copy(shiny = true) else it
        }

        // Other selection values fall back to the party-screen flag, and a failed read there gives
        // menu 1.
        val menu = when (phase) {
            SELECTING_ACTION -> 2
            SELECTING_MOVE -> 3
            SELECTING_PARTY -> 5
            else -> if (partyScreen(r)) 5 else 1
        }
        return Telemetry(
            0L, true, doubles, 0, 0, -1, 0, 0, 0, ours.size, ours, marked, 0, emptyList(),
            battleInputState = menu,
            enemyParty = rivalParty,
            battleFoes = rivalParty,
            isTrainerBattle = true,
            enemyActive = rivalParty.indexOfFirst { it.personality == active },
        )
    }

    /**
     * The FOCUS byte is 1-based, so 0 yields -1.
     */
    fun focus(r: MemoryReader): Int = r.readCoreMemory(FOCUS, 1).u8(0) - 1

    /** The selection byte of the battle context, or -1 when the pointers are invalid. */
    fun selection(r: MemoryReader): Int {
        val root = word(r, ROOT)
        if (!valid(root)) return -1
        val ctx = word(r, root + SYSTEM_CONTEXT)
        if (!valid(ctx)) return -1
        return r.readCoreMemory(ctx + CONTEXT_SELECTION, 1).u8(0)
    }

    // A pointer must lie in MEM1 (24 MiB) or MEM2 (64 MiB).
    private fun valid(p: Long) = p in 0x80000000L until 0x81800000L || p in 0x90000000L until 0x94000000L

    private fun word(r: MemoryReader, addr: Long) = r.readCoreMemory(addr, 4).u32(0)

    private fun ByteArray.u8(offset: Int) = this[offset].toInt() and 0xFF
    private fun ByteArray.u16(offset: Int) = u8(offset) shl 8 or u8(offset + 1)
    private fun ByteArray.u32(offset: Int) = u16(offset).toLong() shl 16 or u16(offset + 2).toLong()

    /** The battler at [o]; [NO_BATTLER] when the species is out of range. */
    internal fun battler(b: ByteArray, o: Int): BattleMon {
        val species = b.u16(o)
        // Species 0 of an empty slot also falls outside 1..493 and yields NO_BATTLER.
        if (species !in 1..493) return NO_BATTLER

        return BattleMon(
            species = species,
            level = b.u8(o + 52),
            type1 = b.u8(o + 36),
            type2 = b.u8(o + 37),
            hp = b.u32(o + 76).toInt().coerceAtLeast(0),
            maxHP = b.u32(o + 80).toInt(),
            personality = b.u32(o + 108),
            moves = IntArray(4) { b.u16(o + 12 + it * 2) },
            moveSP = IntArray(4) { b.u8(o + 44 + it) },
            ability = b.u8(o + 39),
            item = b.u16(o + 120),
            statStage = IntArray(5) { b.u16(o + 2 + 2 * it) },
            conditions = IntArray(7) { b.u8(o + 25 + it) },
            volatiles = b.u32(o + 104),
        )
    }

    /**
     * The party record at [o]: four 32-byte substructures, ordered by the personality, follow the
     * 8-byte header. Returns null when the species is out of range.
     */
    internal fun record(b: ByteArray, o: Int): Mon? {
        val key = b.u32(o)
        // For example, personality 0xA000 gives (0xA000 >> 13) & 31 = 5, and 5 % 24 = 5 selects
        // "ADCB".
        val order = ORDERS[(key.shr(13) and 0x1FL).rem(24).toInt()]
        // With "ADCB", block('B') is o + 8 + 3 * 32 = o + 104.
        fun block(c: Char) = o + 8 + order.indexOf(c) * 32
        val a = block('A')
        val t = block('B')

        val species = b.u16(a)
        if (species !in 1..493) return null
        // The egg flag is bit 30 of the word that packs the IVs.
        val isEgg = ((b.u32(t + 16).shr(30)) and 1L) != 0L
        // Bits 5-6 map 1 to 2, 2 to 3, and anything else to 1.
        val sex = when ((b.u8(t + 24) shr 5) and 3) {
            1 -> 2
            2 -> 3
            else -> 1
        }
        val tid = b.u32(a + 4)
        // Eggs are never reported shiny.
        val shiny = !isEgg && gen45Shiny(key, tid)

        val bag = b.u16(a + 2)
        return Mon(
            species = species,
            level = b.u8(o + 140),
            hp = b.u16(o + 142),
            maxHP = b.u16(o + 144),
            status = b.u32(o + 136),
            moves = IntArray(4) { b.u16(t + 2 * it) },
            moveSP = IntArray(4) { b.u8(t + 8 + it) },
            gender = sex,
            exp = b.u32(a + 8),
            personality = key,
            stats = if (isEgg) null else MonStats(
                ivs = List(6) { ((b.u32(t + 16) shr (5 * it)) and 0x1FL).toInt() },
                evs = List(6) { b.u8(a + 16 + it) },
                nature = (key % 25).toInt(),
                calculated = List(6) { b.u16(o + 144 + it * 2) },
            ),
            isEgg = isEgg,
            item = bag,
            nickname = Gen4Text.nameBigEndian(b, block('C'), 11).takeIf { it.isNotBlank() },
            shiny = shiny,
        )
    }
}
