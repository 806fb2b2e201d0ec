package com.garromex.app.companion.data

/** The active game's Gen5 fly spots; empty for non-Gen5 games. */
fun gen5FlySpots(kind: GameKind?): List<FlySpot> = when (kind) {
    GameKind.BLACK -> flySpotsBlack
    GameKind.WHITE -> flySpotsWhite
    // Boundless on Black 2 takes its fly spots from the loaded Boundless data. Until that data
    // loads the list is empty; it never falls back to Black 2's table.
    GameKind.BLACK2 -> if (boundlessBlack2) BoundlessBlack2.data?.flySpots.orEmpty()
        else flySpotsBlack2
    GameKind.WHITE2 -> flySpotsWhite2
    else -> emptyList()
}

/** The place-id for a Gen5 fly spot, looked up by its map header; -1 when unknown. */
fun gen5FlyPlace(cfg: Gen5Config, spot: FlySpot): Int =
    if (cfg.isBoundless()) (BoundlessBlack2.data?.zonePlaces?.get(spot.mapHeader) ?: -1)
    else (cfg.zonePlaceIds[spot.mapHeader] ?: -1)

/** Reverse lookup of [gen5FlyPlace]. */
fun gen5FlySpotAt(cfg: Gen5Config, place: Int, spots: List<FlySpot>): FlySpot? =
    spots.firstOrNull { gen5FlyPlace(cfg, it) == place }

/** Maps a Gen5 fly error code to a result: 0 = OK, 1 = can't fly here, anything else = not now. */
fun gen5FlyResult(error: Int): FlyResult = when (error) {
    0 -> FlyResult.OK
    1 -> FlyResult.CANT_FLY_HERE
    else -> FlyResult.NOT_NOW
}

/** The place-ids of the open Gen5 fly spots, in [spots] order. A spot is open when its flag is
 *  set: flags below numFlags are read from the save's flag bytes after the vars, higher flags
 *  through [gen5BankFlag]. Unreadable save → no spots. */
fun gen5OpenFlySpots(r: (Long, Int) -> ByteArray, cfg: Gen5Config,
                     spots: List<FlySpot>): List<Int> {
    val image = gen5Image(r, cfg)
    // A negative image offset means the save could not be read.
    if (image < 0) return emptyList()
    val varsFlagsBase = image + cfg.varsFlagsOff
    // Flags follow numVars vars of two bytes each. For example, flag 13 is bit 5 of byte 1.
    val bytes = r(varsFlagsBase + cfg.numVars * 2, cfg.numFlags / 8)
    // A short read gives no spots rather than a partial list.
    if (bytes.size < cfg.numFlags / 8) return emptyList()
    val open = spots.filter {
        // A negative flag is never open.
        if (it.flag in 0..<cfg.numFlags)
            (bytes[it.flag / 8].toInt() shr (it.flag % 8)) and 1 != 0
        else it.flag >= cfg.numFlags && gen5BankFlag(r, cfg, it.flag) == true
    }
    // Open spots without a known place-id are dropped, so the result can be shorter than the open
    // list.
    return open.map { gen5FlyPlace(cfg, it) }.filter { it >= 0 }
}

/** Display name for a fly-spot place-id: Gen4 names via its fly-spot table, Gen5 via the spot's
 *  map header; null when neither applies. */
fun dsFlySpotName(kind: GameKind?, id: Int): String? {
    // Gen4 games are checked first; the Gen5 lookup only runs when there is no Gen4 config.
    gen4ConfigFor(kind)?.let { return it.flySpotName(id) }
    val c = gen5ConfigFor(kind) ?: return null
    val spot = gen5FlySpotAt(c, id, gen5FlySpots(kind))
    return spot?.let { c.placeName(it.mapHeader) }
}
