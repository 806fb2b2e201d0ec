package com.garromex.app.companion.data.save

/**
 * Where one ROM family finds each decoded table, and how to decode one.
 */
data class ExpansionTables(
    val family: String,

    // ---- species records: base address, record size and count, then byte offsets within a record.
    val speciesInfo: Long,
    val speciesStride: Int,
    val speciesCount: Int,
    val nameOff: Int = 44,
    val nameLength: Int = 13,
    val genderOff: Int = 18,
    val growthOff: Int = 21,
    val abilitiesOff: Int = 24,
    val natDexOff: Int = 60,
    val levelUpOff: Int,
    val teachableOff: Int,
    val evolutionsOff: Int,
    val nationalCount: Int,
    val regionalOrder: Long,
    val regionalCount: Int,

    // ---- move records.
    val moves: Long,
    val moveStride: Int,
    val movePpOff: Int = 14,

    // ---- item records.
    val items: Long,
    val itemStride: Int,
    val itemNameLength: Int = 20,
    val itemPocketOff: Int = 45,
    val itemSecondaryOff: Int = -16,

    // ---- name-addressed enums.
    val pocketIds: Map<Int, BagPocket>? = null,
    val itemNamePtr: Boolean = false,
    val itemPocketShift: Int = 0,
    val tmMoves: Long = 0,
    val tmCount: Int = 100,
    // Evolution record layout.
    val evoRecord: Int = 8,
    val evoTrade: Int = 5,
    val evoTradeItem: Int = 6,
    val evoConditionsEnd: Int = 0,
    val plain: Boolean = false,
    val regionalStride: Int = 2,
    // ---- ability name string table.
    val abilityNames: Long,
    val abilityNameStride: Int,
    val abilityNameLength: Int,
    // ---- newer-items table (set by expansionTables).
    val extendedItemDescs: Int = 45,
    val extraItemCount: Int = 0,
    val newerExpansion: Boolean = false,
    val dataStart: Long = 0,
    val maxDataSize: Int = 100,
)
