package com.garromex.app.companion.data.save

/** The retail cartridges' rules, straight off the game data tables. */
internal class RetailGen3Rules(private val format: Gen3SaveFormat) : Gen3Rules {
    override val family: String get() = "retail"
    override fun speciesName(species: Int) = Gen3GameData.speciesName(species)
    override fun moveName(move: Int) = Gen3GameData.moveName(move)
    /** Emerald's key items fall back to their own names. */
    override fun itemName(item: Int) = Gen3GameData.itemName(item) ?: if (format == Gen3SaveFormat.EMERALD) EMERALD_KEY_ITEMS[item] else null
    override fun abilityName(ability: Int) = Gen3GameData.abilityName(ability)
    override fun nationalDex(species: Int) = Gen3GameData.nationalDex(species)
    override fun abilities(species: Int) = Gen3GameData.abilities(species)
    override fun genderRatio(species: Int) = Gen3GameData.genderRatio(species)
    override fun baseStats(species: Int) = Gen3GameData.baseStats(species)
    override fun expForLevel(species: Int, level: Int) = Gen3GameData.expForLevel(species, level)
    override fun basePp(move: Int) = Gen3GameData.basePp(move)
    override fun isMail(item: Int) = Gen3GameData.isMail(item)
    override val unown: Int get() = Gen3GameData.unown
    override val wurmpleLine: IntRange get() = Gen3GameData.wurmpleLine
    override val shedinja: Int get() = Gen3GameData.shedinja
    /**
     * RomBytes.compact reads move tables only up to lastMove + 1, so this bounds the move data
     * kept.
     */
    override val lastMove: Int get() = 354
    /**
     * RomBytes.compact reads species tables only up to eggSpecies + 1.
     */
    override val eggSpecies: Int get() = 412
    override fun levelFor(species: Int, exp: Long) = Gen3BoxMon.levelFor(species, exp)

    override fun bagItems(pocket: BagPocket) = Gen3Legal.bagItems(format, pocket)
    override fun pocketOf(item: Int) = Gen3Legal.pocketOf(format, item)
    override fun learnable(species: Int, level: Int) = Gen3Legal.learnable(format, species, level)
    override fun tmHmMove(item: Int) = Gen3Legal.tmHmMove(item)
    /**
     * TMs and HMs share the TMHM pocket, and ids from 339 up count as HMs.
     */
    override fun isHm(item: Int) = item >= 339 && pocketOf(item) == BagPocket.TMHM
    override fun inRegionalDex(species: Int) = Gen3Trade.inRegionalDex(species, format)
    override fun holdable() = Gen3Legal.holdable(format)
}
