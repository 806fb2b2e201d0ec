package com.garromex.app.companion.data

/**
 * Gen 1 bike check. On Indigo Plateau (9) and Route 23 (34) the bike is
 * always allowed; anywhere else only on the bike-riding tilesets listed in
 * ROM (0xFF-terminated). An unreadable tileset list blocks it.
 */
class Gen1Bike(
    val playDefaultMusic: Int,
    val loadPlayerSpriteGraphics: Int,
    val bikeRidingTilesets: Int,
    val curMap: Long,
    val curMapTileset: Long,
    val walkBikeSurfState: Long,
    val statusFlags6: Long,
) {
    /**
     * The map check comes first, so the tileset is never read on these two maps.
     */
    fun allowed(g: GameCalls): Boolean {
        val map = g.read(curMap, 1)[0].toInt() and 0xFF
        if (map == INDIGO_PLATEAU || map == ROUTE_23) return true
        val tileset = g.read(curMapTileset, 1)[0].toInt() and 0xFF
        // The list is read as 16 ROM bytes, and the bike is refused if no 0xFF terminator appears
        // in them.
        val list = g.rom(bikeRidingTilesets.toLong(), 16) ?: return false
        for (b in list) {
            val v = b.toInt() and 0xFF
            if (v == 0xFF) return false
            if (v == tileset) return true
        }
        return false
    }

    private companion object {
        const val INDIGO_PLATEAU = 9
        const val ROUTE_23 = 34
    }
}
