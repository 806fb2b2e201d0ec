package com.garromex.app.companion.data

/**
 * A region map: background image names, place labels keyed by MapSectionId,
 * the place grid layouts, and optionally Town Map marks and per-place
 * coordinates.
 */
data class RegionMapModel(
    val bgNames: Array<String>,
    val mapSecData: Map<Int, MapSecInfo>,
    val regionLayouts: List<RegionLayout>,
    val tilesPerBlk: Int = 8,
    val playerXOff: Int = 0,
    val playerYOff: Int = 0,
    /** Town Map marks; null for maps without them. */
    val townMapMarks: List<RegionMapMark>? = null,
    /** mapSecId -> (x, y) on this map; null when not known. */
    val flightCoords: Map<Int, Pair<Int, Int>>? = null,
) {
    /** The section under map cell ([x], [y]) in layout [layout]: the topmost of its layers that
     *  has one there; null off the layout or where no layer has a section. */
    fun pick(layout: Int, x: Int, y: Int): Picked? {
        val l = regionLayouts.getOrNull(layout) ?: return null
        val cx = x - l.offX; val cy = y - l.offY
        if (cx !in 0 until l.w || cy !in 0 until l.h) return null
        val at = (cy * l.w + cx) * l.cellBytes
        for (grid in l.layers.asReversed()) {
            // Little-endian, cellBytes bytes a cell.
            val id = (0 until l.cellBytes).fold(0) { v, b -> v or ((grid[at + b].toInt() and 0xFF) shl (8 * b)) }
            if (id != l.none) return Picked(id)
        }
        return null
    }

    /** A map section that [pick] found. */
    data class Picked(val mapsec: Int)
}

/** One Town Map mark: its position, its image and selected image, the flag
 *  bit index it depends on, and the visited flag passed along with it. */
data class RegionMapMark(
    val x: Int, val y: Int,
    val tileBase: String, val selectedTileBase: String,
    val flagIndex: Int, val selectedWhenVisited: Boolean
)

/**
 * The data and the map built from it are kept as one pair, so a reader never sees one without the
 * other.
 */
@Volatile
private var boundlessMap: Pair<BoundlessBlack2.Data, RegionMapModel>? = null

// Built once, on first use.
private val platinumTownMap: RegionMapModel by lazy {
    // crop[0] is the x shift and crop[1] the y shift. Both are subtracted from the player offset
    // and from every mark.
    val crop = NdsArt.PLATINUM_MAP_CROP
    RegionMapModel(
        bgNames = arrayOf("platinum_sinnoh"),
        mapSecData = placeNamesPlatinum.mapValues { (id, name) ->
            MapSecInfo(NdsArt.names?.place(id) ?: name, 0, 0, 0, 0, 0)
        },
        // 30x30 cells, two little-endian bytes (the place id) per cell; FFFF = no place.
        regionLayouts = listOf(
            RegionLayout(0, 0, 30, 30, 0xFFFF, listOf(hexBytes(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF3F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5400FFFFFFFFFFFFFFFF5500FFFFFFFF3C00FFFFFFFF4F00FFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF280052002900290029002B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1F001F001F00FFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF510051002D002D002D002C002C00FFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5300FFFFFFFF5500FFFFFFFFFFFFFFFF4500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2700FFFFFFFFFFFFFFFFFFFFFFFFFFFF300030001400090009001A00FFFF1A000500190019001900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF27002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF30003000FFFF0900FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0F002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF31001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF19001E001E001E000C000C00FFFFFFFFFFFF0F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF03001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFF0C000C00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF030014002F00FFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF04000400FFFFFFFFFFFF1D00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1300FFFFFFFFFFFF1500FFFFFFFFFFFFFFFF0A000A00FFFF1800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF0700FFFFFFFFFFFF1300FFFFFFFFFFFF16001600FFFF170017000A000A0018001800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF070021002100060006001200120008000800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF49004900FFFFFFFFFFFF0D000D00FFFFFFFFFFFFFFFFFFFFFFFF06000600FFFFFFFFFFFF0800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF490049002500250025000D000D00FFFFFFFFFFFF48004800FFFFFFFF1100FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B00FFFFFFFFFFFF0B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF48004800100010000200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B001B001B001B000B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0100FFFF2200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF23002300240024002400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
            )), 2)
        ),
        tilesPerBlk = 7,
        // Player marker offset, shifted into the cropped bitmap's space.
        playerXOff = 22 - crop[0],
        playerYOff = -37 - crop[1],
        townMapMarks = townMapMarksPlatinum.map {
            // The normal image uses palette 0 and the selected one uses the mark's palette + 1.
            RegionMapMark(
                it.xIsometric - crop[0], it.yIsometric - crop[1],
                NdsArt.platinumBlock(it.mapIndex, 0), NdsArt.platinumBlock(it.mapIndex, it.variant + 1),
                it.flyIndex, it.spawnsFlycon
            )
        },
    )
}

internal val OUTDOOR_MAP_TYPES = setOf(1, 2, 3, 5, 6)

/** The region map for the loaded game, or null when it has none. A map decoded
 *  from the ROM wins over the built-in per-game layouts. */
fun activeRegionMap(): RegionMapModel? {
    when {
        activeGame == GameKind.ESSENTIALS -> return PcTownMap.model
        activeGame == GameKind.BLACK -> return blackTownMap
        activeGame == GameKind.WHITE -> return whiteTownMap
        // In Boundless mode this is null when there is no place data.
        activeGame == GameKind.BLACK2 -> return if (boundlessBlack2) boundlessTownMap() else black2TownMap
        activeGame == GameKind.WHITE2 -> return white2TownMap
        activeGame == GameKind.PLATINUM -> return platinumTownMap
        activeGame.isHgss() -> return PokegearMap.model()
    }
    // This is reached only for games not handled above; those games never use a ROM-decoded map.
    val current = if (readsRomRegionMap) RomRegionMap.current else null
    if (current != null) {
        // Only images, sections and layouts come from the ROM. Tile size is the default 8, offsets
        // are 0, and there are no marks or coordinates.
        return RegionMapModel(current.images, current.sections, current.layouts)
    }
    return when {
        // Odyssey gets no map even when images are loaded.
        activeGame == GameKind.ODYSSEY -> null
        activeRegionMapImages.isEmpty() -> null
        else -> RegionMapModel(activeRegionMapImages, activeMapSecData, when (activeGame) {
            GameKind.FIRERED, GameKind.RECHARGED_YELLOW -> regionLayoutsFireRed
            GameKind.EMERALD, GameKind.EMERALD_SEAGLASS, GameKind.TMT2,
            GameKind.ELITE_REDUX -> regionLayoutsEmerald
            GameKind.EMERALD_ROGUE -> regionLayoutsRogue
            GameKind.LAZARUS -> regionLayoutsLazarus
            GameKind.SOULGOLD -> regionLayoutsSoulGold
            GameKind.GLAZED -> regionLayoutsGlazed
            GameKind.HEART_AND_SOUL -> regionLayoutsHns
            GameKind.HNS_LEGENDS -> regionLayoutsHnsLegends
            GameKind.IMPERIUM -> regionLayoutsImperium
            GameKind.DREAMSTONE -> regionLayoutsDreamstone
            GameKind.WISHES -> regionLayoutsWishes
            // Team Rocket before v3 still gets a model, but with no layouts.
            GameKind.TEAM_ROCKET -> if (teamRocketV3) regionLayoutsTeamRocketV3 else emptyList()
            GameKind.MONOMYTH -> regionLayoutsMonomyth
            // Quetzal v0.8.4 uses the Emerald layouts.
            GameKind.QUETZAL -> if (quetzalV084) regionLayoutsEmerald else regionLayoutsQuetzal
            GameKind.ROWE -> regionLayoutsRowe
            GameKind.MARIOMON -> if (mariomonV13) regionLayoutsMariomonV13 else regionLayoutsMariomon
            else -> emptyList()
        })
    }
}

val blackTownMap: RegionMapModel by lazy { gen5TownMap(townMapPlacesBlack) }
val whiteTownMap: RegionMapModel by lazy { gen5TownMap(townMapPlacesWhite) }
val black2TownMap: RegionMapModel by lazy { gen5TownMap(townMapPlacesBlack2, sequel = true) }
val white2TownMap: RegionMapModel by lazy { gen5TownMap(townMapPlacesWhite2, sequel = true) }

/** The Boundless Black 2 Town Map, cached for the data it was built from;
 *  null when there is no data or it has no places. */
fun boundlessTownMap(): RegionMapModel? {
    // Empty place data returns null without touching the cache.
    val data = BoundlessBlack2.data?.takeIf { it.townMapPlaces.isNotEmpty() } ?: return null
    // The cache is matched by identity (===), so a new data object rebuilds the map even if its
    // contents are equal. Two threads may both build it, and the last write wins.
    boundlessMap?.let { (cachedData, cachedMap) -> if (cachedData === data) return cachedMap }
    // Without loaded names the place map is empty rather than null, so the built-in Black 2 names
    // are not used.
    val names = NdsArt.names?.places ?: emptyList()
    val stems = BoundlessBlack2.markFlags(data.townMapPlaces)
    return gen5TownMap(
        data.townMapPlaces, sequel = true, width = 512, image = "boundless_map",
        placeNames = names.indices.associateWith { names[it] },
    ) { mark ->
        // Kind-4 marks are keyed by the flag that shows them, the rest by their
        // own flag; only the first 64 bits are drawn.
        val stem = if (mark.kind == 4) mark.shownBy else mark.flag
        // A stem that is not in the list gives -1 from indexOf. That and any index past 63 both
        // give null, so the place gets no mark.
        stems.indexOf(stem).takeIf { it in 0..63 }
    }.also { boundlessMap = data to it }
}

/** Builds a Gen 5 Town Map from its place table. */
private fun gen5TownMap(
    places: List<Gen5TownMapPlace>,
    sequel: Boolean = false,
    width: Int = 256,
    image: String? = null,
    placeNames: Map<Int, String>? = null,
    // Maps a place to its mark's bit (null = no mark); when absent the
    // built-in rules below are used.
    bitOf: ((Gen5TownMapPlace) -> Int?)? = null
): RegionMapModel {
    // Every 8x8 cell takes the nearest place within 8px (a place spans 8px
    // vertically), then every place claims its own cell.
    val width8 = width / 8
    // The grid is always 21 rows. It is 32 columns at width 256 and 64 at width 512.
    val tiles = IntArray(width8 * 21) { 0xFFFF }
    for (cy in 0 until 21) for (cx in 0 until width8) {
        // Distances are measured from the cell centre, 4px in from its corner.
        val px = cx * 8 + 4; val py = cy * 8 + 4
        var best = Int.MAX_VALUE; var name = 0xFFFF
        for (place in places) {
            // Vertical distance counts only outside the place's ±4px band, and it is squared and
            // added to the squared horizontal distance. For example, a cell centre (12,12) and a
            // place at (12,20) give 16-12=4, so d=16, which is in range.
            val d = (if (py < place.y - 4) place.y - 4 - py else if (py > place.y + 4) py - place.y - 4 else 0)
                .let { d -> (px - place.x).let { it * it } + d * d }
            // 64 is 8px squared. Because of the strict <, a tie keeps the earlier place in the
            // list.
            if (d <= 64 && d < best) { best = d; name = place.place }
        }
        tiles[cy * width8 + cx] = name
    }
    // This runs after the nearest-place pass, so a place's own cell always holds its id even if
    // another place is nearer. Where two places share a cell, the later one wins.
    for (place in places) tiles[(place.y / 8) * width8 + (place.x / 8)] = place.place
    // Two little-endian bytes are written per cell: even index = low byte, odd = high byte. For
    // example, 0x002A becomes 2A 00 and 0xFFFF becomes FF FF.
    val bytes = ByteArray(width8 * 21 * 2) { (tiles[it / 2] shr ((it % 2) * 8)).toByte() }
    val block: (Int) -> String = if (sequel) NdsArt::black2Town else NdsArt::blackTown
    // Only sequels need this list; Black/White kind-4 marks use a fixed bit.
    val earned = if (sequel) gen5ShownFlags(places) else emptyList()
    return RegionMapModel(arrayOf(image ?: if (sequel) "black2_unova" else "black_unova"),
        (placeNames ?: if (sequel) placeNamesBlack2 else placeNamesBlack)
            .mapValues { (ROM, name) -> MapSecInfo(NdsArt.names?.place(ROM) ?: name, 0, 0, 0, 0, 0) },
        listOf(RegionLayout(0, 0, width8, 21, 0xFFFF, listOf(bytes), 2)), 8,
        townMapMarks = places.mapNotNull { place ->
            val flag = if (bitOf != null) bitOf(place) ?: return@mapNotNull null
            else when {
                // Black/White: kind-4 marks use bit 40.
                place.kind == 4 && !sequel -> 40
                // Sequels: kind-4 marks use bit 62 + their shown-by flag's index.
                place.kind == 4 -> earned.indexOf(place.shownBy).takeIf { it >= 0 }?.plus(62)
                // Other marks only for kinds 0, 3 and 5 with a flag.
                place.flag < 0 || place.kind !in intArrayOf(0, 3, 5) -> null
                else -> place.flag - (if (sequel) 2469 else 2480)
            } ?: return@mapNotNull null
            // The normal and selected images are the same, and selectedWhenVisited is always true.
            RegionMapMark(place.x, place.y, block(place.kind), block(place.kind), flag, true)
        },
        flightCoords = places.associate { it.place to (it.x to it.y) })
}
