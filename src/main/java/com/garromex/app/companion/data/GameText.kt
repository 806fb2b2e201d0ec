package com.garromex.app.companion.data

/**
 * A localized game's text: its own species, move, item, nature and map-section names over the
 * base tables of the game it is built on. Every table argument is a function, so nothing is read
 * until a property asks for it, and each table is built once.
 */
class GameText(
    speciesNames: () -> Map<Int, String>,
    moveNames: () -> Map<Int, String>,
    itemNames: () -> Map<Int, String>,
    val natures: List<String>,
    mapSecNames: () -> Map<Int, String>,
    smallFontWidths: () -> IntArray,
    baseMapSecs: () -> Map<Int, MapSecInfo>,
    baseMoves: () -> Map<Int, MoveInfo> = { com.garromex.app.companion.data.moveData },
) {
    val species: Map<Int, String> by lazy(speciesNames)
    val moves: Map<Int, String> by lazy(moveNames)
    val items: Map<Int, String> by lazy(itemNames)
    val mapSecNames: Map<Int, String> by lazy(mapSecNames)
    val smallFontWidths: IntArray by lazy(smallFontWidths)
    val baseMapSecs: Map<Int, MapSecInfo> by lazy(baseMapSecs)

    /** The base move data under this game's move names. */
    val moveData: Map<Int, MoveInfo> by lazy {
        baseMoves().mapValues { (id, m) -> this.moves[id]?.let { m.copy(name = it) } ?: m }
    }

    /** The base map sections under this game's place names; a name with no base section is left out. */
    val mapSecData: Map<Int, MapSecInfo> by lazy {
        this.baseMapSecs.mapValues { (id, s) -> this.mapSecNames[id]?.let { s.copy(name = it) } ?: s }
    }
}
