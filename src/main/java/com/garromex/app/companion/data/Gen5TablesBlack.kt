package com.garromex.app.companion.data

import androidx.annotation.VisibleForTesting

// Black-version Gen 5 tables: the map place ID string, the species names, types,
// move data and place names, plus the lazily built map places and the fly spots.

// Comma-separated map-place IDs, one per daytime cell.
private const val MAP_PLACE_IDS_BLACK = "50,50,50,50,50,50,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,7,7,7,108,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,109,46,8,8,8,8,8,8,8,8,8,9,9,9,9,47,47,47,47,47,47,47,47,47,48,48,49,49,9,9,9,9,9,9,9,9,9,9,9,110,110,110,9,9,9,10,10,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,12,12,12,12,12,12,12,13,13,13,13,13,13,13,13,13,13,13,111,111,111,13,13,44,44,44,44,44,44,44,44,44,44,44,52,52,52,0,0,32,32,33,33,55,34,34,115,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,35,36,36,36,37,37,37,37,38,38,38,38,38,38,38,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,73,61,61,61,61,61,62,62,62,63,63,71,116,116,116,116,116,116,116,116,64,114,114,114,65,66,67,67,67,67,67,67,67,67,68,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,69,75,75,75,75,75,75,75,75,75,76,77,78,79,80,83,82,84,85,86,87,88,89,90,92,93,94,95,96,97,98,99,100,101,102,103,104,105,14,115,15,106,16,16,16,53,53,17,17,17,18,18,19,19,54,54,74,19,20,56,56,56,56,56,20,20,21,57,114,22,114,58,58,59,59,59,23,23,23,23,23,23,23,23,23,23,24,114,24,25,114,26,26,107,26,27,112,70,70,28,112,114,60,28,29,114,72,72,31,31,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,41,41,41,41,41,41,42,42,42,42,42,42,43,43,43,43,0,30,51,51,51"

private val speciesNamesBlack: Map<Int, String> = decodeSpeciesNames()

private val speciesTypesBlack: Map<Int, SpeciesTypes> = decodeSpeciesTypes()

private val moveDataBlack: Map<Int, MoveInfo> = buildMoveDataBlack()

// Gen 5 map names, keyed by XOR-undone place ID.
private val placeNamesBlack: Map<Int, String> = buildPlaceNamesBlack()

private val mapPlaceIdsBlack: List<Int> by lazy { decodeBased(MAP_PLACE_IDS_BLACK) }
private val mapPlacesBlack: List<MapPlaceEntry> by lazy { buildMapPlacesBlack() }

/**
 * This has to stay below placeNamesBlack: top-level properties initialise in file order, and
 * buildFlySpotsBlack reads placeNamesBlack.
 */
private val flySpotsBlack: List<FlySpot> = buildFlySpotsBlack()

@VisibleForTesting
internal fun decodeSpeciesNames(): Map<Int, String> {
    val m = HashMap<Int, String>(SPECIES_NAMES_CHUNK.length / 3)
    for (i in SPECIES_NAMES_CHUNK.indices step 3) {
        val hi = SPECIES_NAMES_CHUNK[i].code
        val lo = SPECIES_NAMES_CHUNK[i + 1].code
        // Each entry is three chars: the low bytes of the first two form the key, and the third is
        // the value. For example, codes 0x01 and 0x2C give key 300. The length must be a multiple
        // of 3, and a repeated key keeps the last value.
        m[(hi and 255) shl 8 or (lo and 255)] = SPECIES_NAMES_CHUNK[i + 2].toString()
    }
    return m
}

@VisibleForTesting
internal fun decodeSpeciesTypes(): Map<Int, SpeciesTypes> {
    val m = HashMap<Int, SpeciesTypes>(SPECIES_TYPES_CHUNK.length / 3)
    for (i in SPECIES_TYPES_CHUNK.indices step 3) {
        val hi = SPECIES_TYPES_CHUNK[i].code
        val lo = SPECIES_TYPES_CHUNK[i + 1].code
        val code = SPECIES_TYPES_CHUNK[i + 2].code
        m[(hi and 255) shl 8 or (lo and 255)] =
            SpeciesTypes((code ushr 8) and 255, code and 255)
    }
    return m
}

private fun decodeBased(s: String): List<Int> {
    // Without this check, splitting an empty string would yield one empty token.
    if (s.isEmpty()) return emptyList()
    val parts = ArrayList<String>()
    for (tok in s.split(',')) {
        parts.add(tok)
        // Each token is passed on followed by its own "," entry.
        parts.add(",")
    }
    return dec(parts, 62, 0)
}

@VisibleForTesting
internal fun buildMoveDataBlack(): Map<Int, MoveInfo> {
    val m = MOVE_NAMES.split(',')
    val mt = MOVE_TYPES.split(',')
    val mp = MOVE_POWERS.split(',')
    // Move IDs start at 1 and map to index i - 1. Each list needs at least 559 entries, and every
    // power must parse as a decimal number.
    return (1..559).associate { i -> i to MoveInfo(m[i - 1], mt[i - 1], mp[i - 1].toInt(10)) }
}

@VisibleForTesting
internal fun buildMapPlaceIdsBlack(): List<Int> {
    val all = decodeBased(MAP_PLACE_IDS_BLACK)
    // keep at most the first 314 entries
    return all.subList(0, minOf(314, all.size))
}

@VisibleForTesting
internal fun buildMapPlacesBlack(): List<MapPlaceEntry> {
    val ids = mapPlaceIdsBlack
    val placeNames = placeNamesBlack
    // The list position becomes the daytime cell index, and encId is kept without the XOR.
    return ids.mapIndexed { idx, encId ->
        val loc = encId xor GEN5_XOR_KEY
        // Cells without daytime species get an empty name; the others get
        // the name of their XOR-undone place.
        MapPlaceEntry(
            daytimeCellIdx = idx,
            place = loc,
            alt = 0,
            name = if (DAYTIME_CELL_SPECIES.containsKey(idx)) placeNames[loc] ?: "" else "",
            encId = encId,
        )
    }
}

// Gen 5 fly spots: each '|'-separated entry is "location:p1:p2"; the name is
// looked up by the XOR-undone location.
@VisibleForTesting
internal fun buildFlySpotsBlack(): List<FlySpot> {
    val spots = ArrayList<FlySpot>()
    for (locS in FLY_SPOT_LOCS.split('|')) {
        if (locS.isEmpty()) continue // a trailing '|' leaves an empty field
        val parts = locS.split(':')
        // An entry with fewer than three fields throws here.
        val loc = parts[0].toInt()
        spots.add(FlySpot(loc = loc, p1 = parts[1].toInt(), p2 = parts[2].toInt(), name = placeNamesBlack[loc xor GEN5_XOR_KEY] ?: ""))
    }
    return spots
}
