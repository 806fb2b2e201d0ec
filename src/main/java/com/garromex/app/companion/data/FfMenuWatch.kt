package com.garromex.app.companion.data

/**
 * Tells the field from the full-screen menus of a GBA game by gMain's two callbacks, so smart fast
 * forward can slow down in menus. The field's pair (callback1, callback2) is learned: while the
 * player walks, what gMain runs is the field, and the pair is handed to [onLearned] to keep for the
 * ROM and given back through [load]. Any other pair outside battle is a menu.
 */
object FfMenuWatch {
    /** Where gMain lives and the offset of its in-battle byte (bit 1), from the telemetry. */
    @Volatile private var gMain = 0L
    @Volatile private var inBattleOff = 0L

    /** The field's callbacks; 0 until known. */
    @Volatile private var field1 = 0L
    @Volatile private var field2 = 0L

    /** The callbacks read by the last [tick]. */
    @Volatile private var seen1 = 0L
    @Volatile private var seen2 = 0L

    // The last noted position and the callbacks that ran when it was noted.
    private var lastPosition: List<Int>? = null
    private var notedWith: Pair<Long, Long>? = null
    private val lock = Any()

    /** The running game's code ("" when none). */
    @Volatile var code = ""
        private set

    /** Called with the field's callbacks when they are learned anew. */
    @Volatile var onLearned: ((Long, Long) -> Unit)? = null

    /** gMain's callbacks are the field's (and no battle runs). */
    @Volatile var onField = false
        private set

    /** gMain's in-battle bit is set. */
    @Volatile var battling = false
        private set

    /** Starts watching the game [code], with the field callbacks learned before (0 when none). */
    fun load(code: String, first: Long, second: Long) = synchronized(lock) {
        this.code = code
        field1 = first; field2 = second
        seen1 = 0L; seen2 = 0L
        lastPosition = null; notedWith = null
        onField = false; battling = false
    }

    /** Uses the gMain address and in-battle offset the telemetry knows for this game. */
    fun useKnownGMain(address: Long, inBattleOffset: Long) {
        gMain = address
        inBattleOff = inBattleOffset
    }

    /**
     * Reads gMain; true while a menu is open (callbacks known, other than the field's, no battle).
     */
    fun tick(reader: MemoryReader): Boolean {
        val at = gMain
        if (code.isEmpty() || at == 0L) {
            onField = false; battling = false
            return false
        }
        val cb = reader.readCoreMemory(at, 8)
        val fight = reader.readCoreMemory(at + inBattleOff, 1)
        if (cb.size < 8 || fight.isEmpty()) return false
        seen1 = u32le(cb, 0); seen2 = u32le(cb, 4)
        battling = fight[0].toInt() and 2 != 0
        val known = field2 != 0L
        onField = !battling && known && seen1 == field1 && seen2 == field2
        return !battling && known && seen2 != 0L && !onField
    }

    /**
     * The player's position from a sample. Two moves in a row outside battle with the same callbacks
     * make those callbacks the field's.
     */
    fun notePosition(x: Int, y: Int, mapGroup: Int, mapNum: Int, inBattle: Boolean) {
        val learned = synchronized(lock) {
            val position = listOf(x, y, mapGroup, mapNum)
            val now = seen1 to seen2
            val moved = lastPosition != null && lastPosition != position
            val stable = !inBattle && moved && now.second != 0L && notedWith == now
            lastPosition = position
            notedWith = if (!inBattle && moved) now else null
            if (stable && (now.first != field1 || now.second != field2)) {
                field1 = now.first; field2 = now.second
                now
            } else null
        }
        learned?.let { (first, second) -> onLearned?.invoke(first, second) }
    }
}
