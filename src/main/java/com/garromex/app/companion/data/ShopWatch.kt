package com.garromex.app.companion.data

/**
 * Tells whether a GBA game's shop (the mart's buy screen) is up, so the menu watch does not count
 * it as a menu: the shop's working data lives in EWRAM behind a pointer the game sets while the shop
 * runs. The pointer's address is per game, by the game code [FfMenuWatch] was loaded with.
 */
object ShopWatch {
    /**
     * The shop's data pointer by game code. The tree holds no such addresses, so it is empty and no
     * shop is seen as open (the shop's screen then counts as a menu).
     */
    val SHOP_POINTERS: Map<String, Long> = emptyMap()

    @Volatile private var pointer = 0L

    /** Picks the running game's pointer; call after [FfMenuWatch.load]. */
    fun load() {
        pointer = SHOP_POINTERS[FfMenuWatch.code] ?: 0L
    }

    fun isOpen(reader: MemoryReader): Boolean = ewramPointerSet(reader, pointer)
}
