package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.EvoScheme
import com.garromex.app.companion.data.NativeConfig

/**
 * Builds the [ExpansionTables] for the expansion family from [cfg]. Returns null
 * when the config has no pokedex, expansion species info or item descriptions,
 * or lacks the regional order or the learnset/teachable/evolution offsets.
 */
fun expansionTables(cfg: NativeConfig, family: String, moves: Long,
                    moveStride: Int, pocketIds: Map<Int, BagPocket>? = null,
                    newerItems: Pair<Long, Int>? = null,
                    nameOff: Int = 0x2C, growthOff: Int = 0x15, movePpOff: Int = 0x0E,
                    plain: Boolean = false, tmCount: Int = 100, tutorCount: Int = 0, hmCount: Int = 0,
                    megaPocket: Boolean = false): ExpansionTables? {
    val pd = cfg.pokedex ?: return null
    val info = pd.expansion ?: return null
    val items = cfg.itemDescs ?: return null
    // A negative offset or a zero regional-order address means the field is absent, so any one of
    // these stops the tables from being built.
    if (info.levelUpOff < 0 || pd.regionalOrder == 0L || info.teachableOff < 0
        || info.evolutionsOff < 0) return null
    // A newer-items table uses stride 10 and adds three items; otherwise stride 45, none extra.
    val newerStride = if (newerItems != null) 10 else 45
    val newerCount = if (newerItems != null) 3 else 0
    // Without a newer-items table, dataStart is 0 and maxDataSize falls back to 100;
    // newerExpansion is false in that case.
    val newerValue = newerItems?.first ?: 0L
    val newerLimit = newerItems?.second ?: 100
    // With no evoLayout the evolution record is 8 and the trade methods are 5 and 6. EXPANSION_LAZARUS
    // narrows the trade methods to 4 and 5. evoConditionsEnd is taken from conditionsEnd only for
    // EXPANSION_PARAMS and is 0 otherwise.
    return ExpansionTables(
        family = family,
        speciesInfo = pd.speciesInfo, speciesStride = info.stride,
        speciesCount = pd.speciesCount,
        nameOff = nameOff, genderOff = info.genderOff,
        growthOff = growthOff, abilitiesOff = info.abilitiesOff,
        natDexOff = info.natDexOff, regionalOrder = pd.regionalOrder,
        regionalStride = pd.regionalOrderStride, regionalCount = pd.regionalCount,
        levelUpOff = info.levelUpOff, teachableOff = info.teachableOff,
        evolutionsOff = info.evolutionsOff, nationalCount = pd.nationalCount,
        moves = moves, moveStride = moveStride,
        movePpOff = movePpOff, abilityNames = pd.abilityNames,
        abilityNameStride = pd.abilityNameStride, abilityNameLength = pd.abilityNameLength,
        items = items.base,
        itemStride = items.stride,
        extendedItemDescs = newerStride, extraItemCount = newerCount,
        pocketIds = pocketIds, tmCount = tmCount,
        newerExpansion = newerItems != null,
        dataStart = newerValue, maxDataSize = newerLimit,
        evoRecord = pd.evoLayout?.record ?: 8,
        evoTrade = if (pd.evoLayout?.scheme == EvoScheme.EXPANSION_LAZARUS) 4 else 5,
        evoTradeItem = if (pd.evoLayout?.scheme == EvoScheme.EXPANSION_LAZARUS) 5 else 6,
        evoConditionsEnd = if (pd.evoLayout?.scheme == EvoScheme.EXPANSION_PARAMS)
            pd.evoLayout.conditionsEnd else 0,
        plain = plain,
    )
}
