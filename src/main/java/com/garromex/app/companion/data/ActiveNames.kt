package com.garromex.app.companion.data

/* Species and type names of the running game, from ActiveTables' tables. */

/** The running game's name for [species], empty when its table has none. */
fun speciesName(species: Int): String = activeSpeciesNames[species] ?: ""

/** The names of the types [type1], [type2] and [type3] (255 for none), each type once. */
fun monTypes(type1: Int, type2: Int, type3: Int = 255): List<String> =
    listOf(type1, type2, type3).filter { it != 255 }.distinct().mapNotNull { activeTypeNames[it] }

/** The running game's name for type [id], empty when its table has none. */
fun typeName(id: Int): String = activeTypeNames[id] ?: ""

/** Name, type and power of move [id] in the running game; blank, type 0 and power 0 when unknown. */
fun lookupMove(id: Int): MoveInfoLookup =
    activeMoveData[id]?.let { MoveInfoLookup(it.name, it.type, it.power) } ?: MoveInfoLookup("", 0, 0)

/** The running game's name for item [id], empty when its table has none. */
fun itemName(id: Int): String = activeItemNames[id] ?: ""

/**
 * The art path of [id] of [kind] ("pokemon" or "items") in the running game's sprite folders;
 * null for items in a game without item icons and for other kinds.
 */
fun spriteAsset(kind: String, id: Int): String? = when (kind) {
    "pokemon" -> "$activeMonSpriteDir/$id.png"
    "items" -> activeItemSpriteDir?.let { "$it/$id.png" }
    else -> null
}
