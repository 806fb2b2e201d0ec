package com.garromex.app.companion.data

/**
 * Guide world for Crystal-engine games: wild and trainer tables are parsed from raw data,
 * and the wild encounters shown depend on the in-game time of day.
 */
open class CrystalEngineWorld(
    wildRaw: List<String>,
    bossRaw: List<String>,
    private val grassOdds: IntArray,
    private val waterOdds: IntArray,
    /** ROM title a `GbRandomizer` shuffle must carry to apply to this world. */
    private val randomized: String? = null,
) : GuideWorld {

    /** Parsed once, lazily. */
    private val wild by lazy { Gen2WildTables(wildRaw) }
    private val bosses by lazy { Gen2BossTables(bossRaw) }

    /** The active shuffle, only if it was made for this world's ROM title. */
    private val shuffle get() = GbRandomizer.shuffle?.takeIf { randomized != null && it.game.title == randomized }

    override fun encounterSets(group: Int) = super.encounterSets(group)
    override fun wildMaps() = super.wildMaps()

    fun trainer(name: String) = bosses.trainer(name)

    override fun party(trainer: Int, progress: SaveProgress): List<TrainerMon> {
        // A matching shuffle supplies its own party.
        shuffle?.party(trainer shr 8, trainer and 0xFF)?.let { return it }
        // An id with no parsed team yields an empty party rather than failing.
        return bosses.teams[trainer].orEmpty().map { TrainerMon(it.species, it.level, it.item, it.moves) }
    }

    override fun clockNote(progress: SaveProgress) = when (progress.crystalTimeOfDay()) {
        0 -> "MORNING"
        2 -> "NIGHT"
        else -> "DAY"
    }

    /** The map's encounter sets for the current time of day. */
    override fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters {
        // Shifts apply before or, so group 3, map 5 gives key 0x0305; map numbers above 255 would
        // collide with the next group.
        val key = group shl 8 or num
        val tod = progress.crystalTimeOfDay()
        val sh = shuffle

        // A zero rate for this time shows no grass. Overrides index the full slot list, then one
        // block per time is kept: with 7 odds, time 2 takes slots 14 to 20.
        val grass = wild.grass[key]?.takeIf { it.first[tod] > 0 }?.second
            ?.let { cartEncounters(it, sh?.grass?.get(key)) }
            ?.drop(grassOdds.size * tod)?.take(grassOdds.size)
            ?.mapIndexed { i, s -> oneEncounter(s, grassOdds[i].toDouble()) }
            ?.let(::merge).orEmpty()

        // Each surf slot spans its level up to four higher; waterOdds needs an entry for every
        // slot.
        val surf = wild.water[key]?.takeIf { it.first > 0 }?.second
            ?.let { cartEncounters(it, sh?.water?.get(key)) }
            ?.mapIndexed { i, s -> Triple(s.species, s.level..s.level + 4, waterOdds[i].toDouble()) }
            ?.let(::merge).orEmpty()

        val fish = (wild.fishMaps[key]?.let { wild.fish[it] }).orEmpty().map { rod ->
            rod.mapNotNull { slot ->
                if (slot.species != 0) {
                    // Fishing odds are out of 256, so 64 shows as 25.0 percent.
                    oneEncounter(slot, slot.odds * 100.0 / 256)
                } else {
                    // Species 0 marks a time-dependent slot; its level indexes the time fish table.
                    val predef = wild.timeFish[slot.level] ?: return@mapNotNull null
                    (if (tod == 2) predef.second else predef.first)?.let { oneEncounter(it, slot.odds * 100.0 / 256) }
                }
            }.let(::merge)
        }

        val headbutt = wild.treeMaps[key]?.let { wild.trees[it] }
        // Rock maps index the same tree table, and only its first list is used.
        val rock = wild.rockMaps[key]?.let { wild.trees[it] }

        return MapEncounters(
            grass = grass,
            water = surf,
            rockSmash = rock?.first?.let(::treeEncounters).orEmpty(),
            oldRod = fish.getOrNull(0).orEmpty(),
            goodRod = fish.getOrNull(1).orEmpty(),
            superRod = fish.getOrNull(2).orEmpty(),
            headbutt = headbutt?.first?.let(::treeEncounters).orEmpty(),
            headbuttRare = headbutt?.second?.let(::treeEncounters).orEmpty(),
        )
    }

    /**
     * Applies the shuffle's species overrides slot by slot; slots past the end of
     * [overrides] keep their species.
     */
    private fun cartEncounters(
        slots: List<Gen2WildTables.Slot>,
        overrides: IntArray?,
    ): List<Gen2WildTables.Slot> {
        if (overrides == null) return slots
        return slots.mapIndexed { i, s ->
            Gen2WildTables.Slot(s.level, if (i in overrides.indices) overrides[i] else s.species, s.odds)
        }
    }

    /** A single-level encounter slot with the given [odds]. */
    private fun oneEncounter(slot: Gen2WildTables.Slot, odds: Double) =
        Triple(slot.species, slot.level..slot.level, odds)

    /** Merges the entries through [Gen2WildTables.merge]. */
    private fun merge(list: List<Triple<Int, IntRange, Double>>) = wild.merge(list)

    /** Tree/rock slots keep their raw odds. */
    private fun treeEncounters(slots: List<Gen2WildTables.Slot>): List<EncounterSlot> =
        merge(slots.map { oneEncounter(it, it.odds.toDouble()) })

}
