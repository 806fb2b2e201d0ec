package com.garromex.app.companion.data

/**
 * ROM offsets and layout parameters used to read the Pokédex of a game.
 * Defaults are the vanilla values.
 */
data class PokedexTables(
    val entries: Long,
    val frontPics: Long,
    val palettes: Long,
    val speciesInfo: Long,
    val speciesToNational: Long,
    val abilityNames: Long,
    val footprints: Long,

    /** Bytes per slot in [abilityNames]. */
    val abilityNameLength: Int = 13,
    /** Extra bytes between ability slots; 0 = contiguous. */
    val abilityNameStride: Int = 0,
    /** True where [abilityNames] holds string pointers rather than inline strings. */
    val abilityNamePtr: Boolean = false,
    /** First slot index of the hidden-ability block; -1 = none. */
    val hiddenAbilityOff: Int = -1,
    /** Text that follows the species category. */
    val categorySuffix: String = "POK\u00e9MON",
    /** Text that precedes the species category. */
    val categoryPrefix: String = "",
    val metric: Boolean = false,
    /** Size in bytes of one dex entry. */
    val entryStride: Int = 36,
    /** Offset of the second description page; -1 = none. */
    val descriptionPage2Off: Int = -1,
    val speciesCount: Int = 412,
    val nationalCount: Int = 386,
    val regionalCount: Int = 151,
    /** Name of the regional dex; null = no regional dex. */
    val regionName: String? = "KANTO",
    /** Regional order list and its entry size in bytes. */
    val regionalOrder: Long = 0,
    val regionalOrderStride: Int = 2,
    /** True where the regional order list holds species ids rather than national numbers. */
    val regionalOrderIsSpecies: Boolean = false,
    /** Reverse map of [speciesToNational]; 0 = absent. */
    val nationalToSpecies: Long = 0,
    /** True where [entries] is indexed by species. */
    val entriesBySpecies: Boolean = false,
    /** null = vanilla species count. */
    val expansion: SpeciesInfoDex? = null,
    val gen1: Gen1DexTables? = null,
    val gen2: Gen2DexTables? = null,
    val gen4: Gen4DexTables? = null,

    val flags: DexFlags = FIRERED_DEX_FLAGS,

    val sb2DexOff: Long = 0x18,
    val nationalMagicOff: Int = 0x03,
    val nationalMagic: Int = 185,

    /** Evolution table; 0 = absent. */
    val evolutions: Long = 0L,

    /** Known entry values used to probe the entry layout. */
    val probeCategory: String = "SEED",
    val probeHeight: Int = 7,
    val probeWeight: Int = 69,
    val probeSpecies: Int = 1,

    /** Length of the inline category string, or whether the entry holds a pointer to it instead. */
    val entryCategoryLen: Int = 12,
    val entryCategoryPtr: Boolean = false,
    val baseStats: BaseStatsLayout = VANILLA_BASE_STATS,
    /** Height and description offsets inside an entry. */
    val entryHeightOff: Int = 12,
    val entryDescOff: Int = 16,
    val categorySeparator: String = " ",
    val decimalPoint: Char = ',',
    /** Whether a space goes between a figure and its unit. */
    val unitSpace: Boolean = true,
    val evoLayout: EvoLayout? = null,
    val levelUpLearnsets: Long = 0L,
    val tmhmLearnsets: Long = 0L,
    val tmhmMoves: Long = 0L,
) {
    // Only regionName decides this; regionalCount and regionalOrder are not checked, so a table
    // with regionName = null reports no regional dex even while regionalCount keeps its default of
    // 151. With the defaults it is true, because regionName defaults to "KANTO". It has no backing
    // field, so it is recomputed on each read. Being declared in the class body, it takes no part
    // in equals, hashCode, copy or toString, and tables that differ only in regionName compare
    // unequal through that property alone.
    val hasRegional get() = regionName != null
}
