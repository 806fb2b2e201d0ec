package com.garromex.app.companion.data

/** Guide data for Pokémon Polished Crystal: wild encounters and trainer teams, with levels
 *  scaled by the player's badge count. */
object PolishedCrystalWorld : GuideWorld {
    private val wild by lazy { Gen2WildTables(PC_WILD_RAW) }
    private val normalBosses by lazy { Gen2BossTables(PC_BOSSES_RAW) }
    /** The normal teams with the faithful-mode teams laid over them. */
    private val faithfulBosses by lazy {
        normalBosses.teams + Gen2BossTables(PC_BOSSES_FAITHFUL_RAW).teams
    }

    /** Encounter percentages for each grass slot and each water slot. */
    private val GRASS_ODDS = listOf(30, 30, 20, 10, 5, 3, 2)
    private val WATER_ODDS = listOf(60, 30, 10)

    fun trainer(name: String): Int = normalBosses.trainer(name)

    /** Raw levels up to 100 are literal. Higher raw levels are offsets from 178 on top of the
     *  base level for the badge count, kept within 2..99 (99 up to raw offset 177, 2 beyond). */
    fun level(raw: Int, badges: Int): Int {
        if (raw <= 100) return raw
        val scaled = PC_BADGE_BASE_LEVELS[badges.coerceIn(0, PC_BADGE_BASE_LEVELS.size - 1)] + (raw - 178)
        return if (scaled in 2..99) scaled else if (scaled in 100..177) 99 else 2
    }

    override fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters {
        val map = group shl 8 or num
        val badges = progress?.let { it.polishedBadges() } ?: 0
        val tod = progress.polishedTimeOfDay().let { if (it == 3) 2 else it }
        val rawGrass = wild.grass[map]?.takeIf { it.first[tod] > 0 }
            ?.let { wild.merge(it.second.drop(tod * GRASS_ODDS.size).take(GRASS_ODDS.size)
                .mapIndexed { i, s ->
                    val lv = level(s.level, badges)
                    Triple(s.species, lv..lv, GRASS_ODDS[i].toDouble())
                }) }.orEmpty()
        val surf = wild.water[map]?.takeIf { it.first > 0 }
            ?.let { wild.merge(it.second.mapIndexed { i, s ->
                Triple(s.species, level(s.level, badges)..level(s.level + 4, badges), WATER_ODDS[i].toDouble())
            }) }.orEmpty()
        val fishGroups = (wild.fishMaps[map]?.let { wild.fish[it] }.orEmpty()).map { slots ->
            wild.merge(slots.map { s ->
                // species 0 is the time-of-day slot: Staryu in the evening and at night, Corsola otherwise
                val sp = if (s.species != 0) s.species
                    else if (tod != 0 && tod != 1) 120 else 222
                val lv = level(s.level, badges); Triple(sp, lv..lv, s.odds * 100.0 / 256)
            })
        }
        val headbutt = wild.treeMaps[map]?.let { wild.trees[it] }
        fun swarm(list: List<Gen2WildTables.Slot>?) = list?.let { s ->
            wild.merge(s.map { Triple(it.species, level(it.level, badges)..level(it.level, badges), it.odds.toDouble()) })
        }.orEmpty()
        return MapEncounters(
            grass = rawGrass,
            water = surf,
            rockSmash = swarm(wild.rockMaps[map]?.let { wild.trees[it]?.first }),
            oldRod = fishGroups.getOrElse(0) { emptyList() },
            goodRod = fishGroups.getOrElse(1) { emptyList() },
            superRod = fishGroups.getOrElse(2) { emptyList() },
            headbutt = headbutt?.first?.let { s -> wild.merge(s.map {
                Triple(it.species, level(it.level, badges)..level(it.level, badges), it.odds.toDouble())
            }) }.orEmpty(),
            headbuttRare = headbutt?.second?.let { s -> wild.merge(s.map {
                Triple(it.species, level(it.level, badges)..level(it.level, badges), it.odds.toDouble())
            }) }.orEmpty(),
        )
    }

    override fun party(trainer: Int, progress: SaveProgress): List<TrainerMon> {
        val badges = progress?.let { it.polishedBadges() } ?: 0
        val teams = if (activeGen2.polishedFaithful) faithfulBosses else normalBosses.teams
        return (teams[trainer] ?: emptyList()).map { TrainerMon(it.species, level(it.level, badges), it.item, it.moves) }
    }

    override fun clockNote(progress: SaveProgress): String = when (progress.polishedTimeOfDay()) {
        0 -> "MORNING"
        2 -> "NIGHT"
        3 -> "EVENING"
        else -> "DAY"
    }

}
