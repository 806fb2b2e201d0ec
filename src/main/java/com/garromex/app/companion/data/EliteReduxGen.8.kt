package com.garromex.app.companion.data

// Accessors for the Elite Redux lookup tables, plus the 265.3 tables, which extend the base
// tables by merging extra entries into them.
@get:JvmName("getSpeciesNamesEliteRedux")
val speciesNamesEliteRedux: Map<Int, String>
    get() = speciesNamesEliteReduxDelegate.value

@get:JvmName("getSpeciesTypeDataEliteRedux")
val speciesTypeDataEliteRedux: Map<Int, SpeciesTypes>
    get() = speciesTypeDataEliteReduxDelegate.value

@get:JvmName("getGenderRatiosEliteRedux")
val genderRatiosEliteRedux: IntArray
    get() = genderRatiosEliteReduxDelegate.value

@get:JvmName("getMoveDataEliteRedux")
val moveDataEliteRedux: Map<Int, MoveInfo>
    get() = moveDataEliteReduxDelegate.value

@get:JvmName("getItemNamesEliteRedux")
val itemNamesEliteRedux: Map<Int, String>
    get() = itemNamesEliteReduxDelegate.value

@get:JvmName("getItemPocketsEliteRedux")
val itemPocketsEliteRedux: Map<Int, Int>
    get() = itemPocketsEliteReduxDelegate.value

/**
 * The JVM getter keeps the EliteRedux suffix while Kotlin callers use typeNames. It reads
 * typeNamesEliteRedux directly rather than through a lazy delegate.
 */
@get:JvmName("getTypeNamesEliteRedux")
val typeNames: Map<Int, String>
    get() = typeNamesEliteRedux

@get:JvmName("getTypeEffectivenessEliteRedux")
val typeEffectivenessEliteRedux: Map<Int, Int>
    get() = typeEffectivenessEliteReduxDelegate.value

@get:JvmName("getMapSecDataEliteRedux")
val mapSecDataEliteRedux: Map<Int, MapSecInfo>
    get() = mapSecDataEliteReduxDelegate.value


// =====================================================================================
// Elite Redux 265.3: extra species names, species typings, moves and item names merged
// on top of the base tables with the plus operator; no item-to-pocket changes.
// =====================================================================================


private val speciesNamesEliteRedux265_3Delegate: Lazy<Map<Int, String>> = lazy {
    // With plus, entries on the right replace base entries that share a key, so these ids override
    // the base names. The base map itself is left unchanged.
    speciesNamesEliteRedux + mapOf(
        1088 to "Crag Chungus",
        2162 to "Arbok"
    )
}
@get:JvmName("getSpeciesNamesEliteRedux265_3")
val speciesNamesEliteRedux265_3: Map<Int, String> get() = speciesNamesEliteRedux265_3Delegate.value


/**
 * The default lazy mode builds the merged map once, on first read, under a lock. Reading it also
 * forces the base table's delegate.
 */
private val speciesTypeDataEliteRedux265_3Delegate: Lazy<Map<Int, SpeciesTypes>> = lazy {
    speciesTypeDataEliteRedux + mapOf(
        313 to SpeciesTypes(6, 13),
        1031 to SpeciesTypes(15, 1),
        1037 to SpeciesTypes(6, 2),
        1060 to SpeciesTypes(10, 12),
        1846 to SpeciesTypes(15, 1),
        2214 to SpeciesTypes(12, 16),
        2564 to SpeciesTypes(7, 13),
    )
}
@get:JvmName("getSpeciesTypeDataEliteRedux265_3")
val speciesTypeDataEliteRedux265_3: Map<Int, SpeciesTypes> get() = speciesTypeDataEliteRedux265_3Delegate.value


/**
 * Every key here, including Growth at 74 with type 0 and power 0, replaces any base entry for that
 * id.
 */
private val moveDataEliteRedux265_3Delegate: Lazy<Map<Int, MoveInfo>> = lazy {
    moveDataEliteRedux + mapOf(
        74 to MoveInfo("Growth", 0, 0),
        544 to MoveInfo("Gear Grind", 8, 50),
        625 to MoveInfo("Spirit Shackle", 7, 85),
        640 to MoveInfo("Anchor Shot", 8, 80),
        643 to MoveInfo("Fire Lash", 10, 80),
        651 to MoveInfo("Trop Kick", 12, 75),
        653 to MoveInfo("Beak Blast", 2, 100),
        715 to MoveInfo("Apple Acid", 12, 80),
        716 to MoveInfo("Grav Apple", 12, 80),
        753 to MoveInfo("Astral Barrage", 7, 120),
        821 to MoveInfo("Stone Axe", 5, 60),
        890 to MoveInfo("Hyper Drill", 0, 100),
        893 to MoveInfo("Blood Moon", 0, 140),
        917 to MoveInfo("Psyshield Bash", 14, 70),
        983 to MoveInfo("Mountain Gale", 15, 100),
    )
}
@get:JvmName("getMoveDataEliteRedux265_3")
val moveDataEliteRedux265_3: Map<Int, MoveInfo> get() = moveDataEliteRedux265_3Delegate.value


private val itemNamesEliteRedux265_3Delegate: Lazy<Map<Int, String>> = lazy {
    itemNamesEliteRedux + mapOf(
        437 to "Skarmorite",
    )
}
@get:JvmName("getItemNamesEliteRedux265_3")
val itemNamesEliteRedux265_3: Map<Int, String> get() = itemNamesEliteRedux265_3Delegate.value


private val itemPocketsEliteRedux265_3Delegate: Lazy<Map<Int, Int>> = lazy {
    // Adding an empty map gives a map equal to the base table, so the 265.3 pocket lookup always
    // matches the base one.
    itemPocketsEliteRedux + emptyMap()
}
@get:JvmName("getItemPocketsEliteRedux265_3")
val itemPocketsEliteRedux265_3: Map<Int, Int> get() = itemPocketsEliteRedux265_3Delegate.value
