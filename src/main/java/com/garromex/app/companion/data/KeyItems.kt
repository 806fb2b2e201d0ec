package com.garromex.app.companion.data

/**
 * Key item lookups: best-first bike and rod id lists for the active game, the first owned
 * id from a pocket read, and the save-block address of the registered key item slot.
 */
object KeyItems {

    /** Offset from SaveBlock1 of the registered-item slot when [selectWheel] is active. */
    const val WHEEL_DOWN_SLOT = 13448L
    const val WHEEL_DOWN_AFTER = 8

    /** Money offsets of retail-layout profiles whose registered slot sits right after money. */
    private val RETAIL_MONEY_OFFS = setOf(656L, 1168L)

    /** Best-first bike ids for the active game. */
    val BIKES: List<Int>
        get() = when {
            // The DS check runs before selectWheel, so a game matching both gets the DS lists.
            activeGame.isDsGame() -> GEN4_BIKES
            selectWheel -> listOf(709, 710)
            activeGame == GameKind.DREAMSTONE -> listOf(707, 708, 706)
            else -> listOf(360, 259, 272)
        }

    /** Best-first rod ids for the active game. */
    val RODS: List<Int>
        get() = when {
            activeGame.isDsGame() -> GEN4_RODS
            selectWheel -> listOf(713, 712, 711)
            activeGame == GameKind.DREAMSTONE -> listOf(711, 710, 709)
            else -> listOf(264, 263, 262)
        }

    /**
     * True only for SOULGOLD.
     */
    val selectWheel: Boolean
        get() = activeGame == GameKind.SOULGOLD

    /** First id in [ids] that [items] hold with a positive quantity, or null. */
    fun firstIn(items: List<ItemView>, ids: List<Int>): Int? =
        ids.firstOrNull { id -> items.any { it.itemId == id && it.quantity > 0 } }

    /**
     * Address of the registered key item slot, or null when the profile layout is not
     * supported or SaveBlock1 does not resolve into EWRAM.
     */
    fun registerAddr(cfg: NativeConfig, read: (Long, Int) -> ByteArray): Long? {
        // selectWheel skips the money-offset check because its slot offset is fixed rather than
        // derived from money.
        if (cfg.moneyOff !in RETAIL_MONEY_OFFS && !selectWheel) {
            return null
        }
        // With static save blocks the configured value is SaveBlock1 itself, so nothing is read.
        val saveBlock1 = if (cfg.staticSaveBlocks) {
            cfg.saveBlock1Ptr
        } else {
            // The configured address holds a pointer to SaveBlock1.
            u32le(read(cfg.saveBlock1Ptr, 4), 0)
        }
        // Only accept pointers inside EWRAM (0x02000000..0x0203FFFF).
        if (saveBlock1 >= 0x02000000L && saveBlock1 < 0x02040000L) {
            // Example: moneyOff 656 puts the slot at SaveBlock1 + 662. Under selectWheel the slot
            // is always SaveBlock1 + 13448, whatever moneyOff holds.
            return saveBlock1 + (if (selectWheel) WHEEL_DOWN_SLOT else cfg.moneyOff + 6)
        }
        return null
    }
}

/** Native config for the active run, or null when no run is active. */
@Volatile
var activeNativeConfig: NativeConfig? = null

/** Unmarked native config for the active run, or null when no run is active. */
@Volatile
var activeUnmarkedNativeConfig: NativeConfig? = null
