package com.garromex.app.companion.data.save

/** One bag pocket in Save Block 1: [slots] item slots of 4 bytes from [off]. */
data class PocketLayout(val pocket: BagPocket, val off: Int, val slots: Int)

/** The layout of [p] in this format; a pocket the format lacks has no slots. */
fun Gen3SaveFormat.pocket(p: BagPocket): PocketLayout =
    pockets.firstOrNull { it.pocket == p } ?: PocketLayout(p, 0, 0)

/** Items, key items, balls, TM/HM and berries laid end to end from [off]. */
internal fun pockets(off: Int, items: Int, key: Int, balls: Int, tmhm: Int, berries: Int): List<PocketLayout> {
    var at = off
    return listOf(BagPocket.ITEMS to items, BagPocket.KEY to key, BagPocket.BALLS to balls,
        BagPocket.TMHM to tmhm, BagPocket.BERRIES to berries).map { (p, n) ->
        PocketLayout(p, at, n).also { at += n * 4 }
    }
}

/** The CFRU bag: fixed items, key item and ball pockets, then [tmhm] TM/HM slots and the berries after them. */
internal fun cfruPockets(tmhm: Int): List<PocketLayout> = listOf(
    PocketLayout(BagPocket.ITEMS, 0x4714, 194), PocketLayout(BagPocket.KEY, 0x4E1C, 75),
    PocketLayout(BagPocket.BALLS, 0x4F48, 50), PocketLayout(BagPocket.TMHM, 0x5010, tmhm),
    PocketLayout(BagPocket.BERRIES, 0x5010 + tmhm * 4, 75),
)
