@file:JvmName("Gen3RulesKt")

package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.NativeConfig

/** Rules id for retail saves. */
const val RETAIL = "retail"

/** Emerald's key items by item id. */
internal val EMERALD_KEY_ITEMS = mapOf(375 to "Magma Emblem", 376 to "Old Sea Map")

/**
 * Builds the ROM table addresses from the native config. Returns null when a needed table is
 * missing or the layout isn't supported.
 */
fun gen3RomTables(cfg: NativeConfig, family: String, inPlace: InPlaceBase? = null, itemLayout: ItemLayout = if (inPlace == InPlaceBase.FIRERED_REV0 || inPlace == InPlaceBase.FIRERED_REV1) ItemLayout.FIRERED else ItemLayout.VANILLA): Gen3RomTables? {
    val pdx = cfg.pokedex ?: return null
    val guides = cfg.guideTables ?: return null
    // Without a direct evolutions address, the layout's table is used only for 5 records of 8
    // bytes per species. Otherwise evos stays 0 and the function returns null.
    val evos = pdx.evolutions.takeIf { it != 0L } ?: pdx.evoLayout?.takeIf { l -> l.perMon == 5 && l.record == 8 && l.table != 0L }?.table ?: 0L
    // Expansion configs and paired learnsets aren't supported.
    if (pdx.expansion != null || pdx.tmhmLearnsets == 0L || pdx.tmhmMoves == 0L || evos == 0L || guides.learnsetPairs) return null
    // eggSpecies prefers a positive cfg.eggSpecies over speciesCount. The in-place base's item table
    // overrides the config's item descriptions, and missing name and move tables become 0.
    return Gen3RomTables(
        family = family,
        speciesInfo = pdx.speciesInfo,
        learnsets = guides.learnsets,
        tmhmLearnsets = pdx.tmhmLearnsets,
        tmhmMoves = pdx.tmhmMoves,
        evolutions = evos,
        abilityNames = pdx.abilityNames,
        speciesToNational = pdx.speciesToNational,
        regionalOrder = pdx.regionalOrder,
        regionalCount = pdx.regionalCount,
        eggSpecies = cfg.eggSpecies.takeIf { it > 0 } ?: pdx.speciesCount,
        items = inPlace?.items ?: cfg.itemDescs?.base ?: 0L,
        speciesNames = inPlace?.speciesNames ?: 0L,
        moveNames = inPlace?.moveNames ?: 0L,
        battleMoves = inPlace?.battleMoves ?: 0L,
        itemLayout = itemLayout,
    )
}
