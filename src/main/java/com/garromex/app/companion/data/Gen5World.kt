package com.garromex.app.companion.data

import kotlinx.datetime.number

/**
 * Gen-5 guide data: per-zone wild encounter sets (one per season) and boss parties,
 * parsed lazily from the raw rows. A loaded randomizer shuffle for the same game
 * [code] overrides wild species and parties.
 */
class Gen5World(wildRaw: List<String>, bossesRaw: List<String>, private val code: String = "") : GuideWorld {
    private val wildRows = wildRaw

    private class Slot(val min: Int, val max: Int, val species: Int)
    private class EncSet(val rates: IntArray, val slots: List<List<Slot>>)

    // zone -> encounter-set index, and (index, season) -> encounters, one parse.
    private val wild: Wild by lazy {
        fun slots(s: String): List<Slot> = s.split(*charArrayOf()).filter { it.isNotEmpty() }.map { entry ->
            val (levelText, species) = entry.split(*charArrayOf())
            val levels = levelText.split(*charArrayOf()).map { it.toInt() }
            Slot(levels[0], levels[1], species.toInt())
        }

        val zones = HashMap<Int, Int>()
        val sets = HashMap<Int, Array<EncSet?>>()  // set -> 4 season slots
        wildRows.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }.forEach { line ->
            val f = line.split('|')
            when (f[0]) {
                "" -> zones[f[1].toInt()] = f[2].toInt()
                "" -> {
                    val rates = IntArray(METHODS) { f[3 + it * 2].toInt() }
                    val slots = List(METHODS) { slots(f[4 + it * 2]) }
                    val set = EncSet(rates, slots)
                    val row = sets.getOrPut(f[1].toInt()) { arrayOfNulls(4) }
                    val s = f[2].toInt()
                    // -1 means the set applies to every season
                    if (s == -1) row.fill(set) else row[s] = set
                }
            }
        }
        Wild(zones, sets)
    }

    private val bossRows = bossesRaw

    // trainer id -> party, and boss key -> trainer id, one parse.
    private val bosses: Pair<Map<Int, List<TrainerMon>>, Map<String, Int>> by lazy {
        val parties = HashMap<Int, List<TrainerMon>>()
        val keys = HashMap<String, Int>()
        bossRows.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }.forEach { line ->
            val f = line.split(*charArrayOf())
            val id = f[1].toInt()
            keys[f[0]] = id
            parties[id] = f[2].split(*charArrayOf()).map { mon ->
                val p = mon.split(*charArrayOf())
                TrainerMon(
                    p[1].toInt(), p[0].toInt(), p[2].toInt(),
                    (if (p.size > 3) p[3] else "").split(',').filter { it.isNotEmpty() }.map { it.toInt() },
                )
            }
        }
        parties to keys
    }

    private class Wild(val zones: Map<Int, Int>, val sets: Map<Int, Array<EncSet?>>)
    private class Place(val set: Int, val season: Int)

    fun trainer(key: String): Int = bosses.second[key] ?: error("no boss $key")

    /** Per zone with a set for [season]: zone, grass rate, surf rate. */
    fun wildRates(season: Int = this.season(null)): IntArray = wild.zones.flatMap { (zone, index) ->
        wild.sets[index]?.getOrNull(season)?.let { listOf(zone, it.rates[0], it.rates[3]) } ?: emptyList()
    }.toIntArray()

    /** Per zone with a set for [season]: zone, then the seven method rates packed a byte each
     *  into two words (methods 0-3, then 4-6). */
    fun wildRateWords(season: Int = this.season(null)): IntArray = wild.zones.flatMap { (zone, index) ->
        val rates = wild.sets[index]?.getOrNull(season)?.rates ?: return@flatMap emptyList()
        fun b(i: Int) = rates.getOrElse(i) { 0 } and 0xff
        listOf(
            zone,
            b(0) or (b(1) shl 8) or (b(2) shl 16) or (b(3) shl 24),
            b(4) or (b(5) shl 8) or (b(6) shl 16),
        )
    }.toIntArray()

    /** The encounter set at a zone under the save's season. */
    private fun set(zone: Int, progress: SaveProgress?): EncSet? =
        wild.zones[zone]?.let { wild.sets[it]?.getOrNull(season(progress)) }

    /** A slot's species after a matching randomizer shuffle; [original] when there is none. */
    private fun cartSpecies(place: Place, method: Int, slot: Int, original: Int): Int {
        val d = DsRandomizer.shuffle?.takeIf { code.isNotEmpty() && it.game.code == code } ?: return original
        // slots are numbered across all methods in order
        val idx = (0 until method).sumOf { SLOT_COUNTS[it] } + slot
        return d.gen5Species(place.set, place.season, idx)?.takeIf { it != 0 } ?: original
    }

    /** One method's slots merged by species: level range widened, odds summed, highest first. */
    private fun merge(set: EncSet, place: Place, method: Int, odds: List<Int>): List<EncounterSlot> {
        if (set.rates[method] == 0) return emptyList()
        return set.slots[method].mapIndexed { i, slot ->
            Triple(
                Slot(slot.min, slot.max, if (slot.species == 0) 0 else cartSpecies(place, method, i, slot.species)),
                odds.getOrElse(i) { 0 },
                i,
            )
        }.filter { it.first.species != 0 }
            .groupBy { it.first.species }
            .map { (species, entries) ->
                EncounterSlot(
                    species,
                    entries.minOf { it.first.min },
                    entries.maxOf { it.first.max },
                    entries.sumOf { it.second },
                )
            }
            .sortedByDescending { it.percent }
    }

    override fun wildMaps(): Collection<Int> = wild.zones.keys.sorted()

    override fun encounterSets(num: Int): List<Pair<Int, MapEncounters>> {
        val index = wild.zones[num] ?: return emptyList()
        return wild.sets[index]?.withIndex()
            ?.mapNotNull { (season, set) -> set?.let { encountersOf(it, Place(index, season)) } }
            ?.distinct()
            ?.map { -1 to it }
            ?: emptyList()
    }

    override fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters {
        val set = set(num, progress)
            ?: return MapEncounters(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        return encountersOf(set, Place(wild.zones.getValue(num), season(progress)))
    }

    private fun encountersOf(set: EncSet, place: Place): MapEncounters = MapEncounters(
        merge(set, place, GRASS, LAND_ODDS), merge(set, place, SURF, WATER_ODDS),
        emptyList(), emptyList(), emptyList(),
        merge(set, place, FISH, WATER_ODDS),
    )

    fun extras(zone: Int, progress: SaveProgress?): Extras {
        val set = set(zone, progress) ?: return Extras(emptyList(), emptyList(), emptyList(), emptyList())
        val place = Place(wild.zones.getValue(zone), season(progress))
        return Extras(
            merge(set, place, DARK_GRASS, LAND_ODDS), merge(set, place, RUSTLING_GRASS, LAND_ODDS),
            merge(set, place, RIPPLING_WATER, WATER_ODDS), merge(set, place, RIPPLING_FISH, WATER_ODDS),
        )
    }

    /** Whether the zone's encounters differ between seasons. */
    fun seasonal(zone: Int): Boolean {
        val sets = wild.zones[zone]?.let { wild.sets[it] }
        return sets != null && sets.distinct().size > 1
    }

    override fun party(trainer: Int, progress: SaveProgress): List<TrainerMon> {
        DsRandomizer.shuffle?.takeIf { code.isNotEmpty() && it.game.code == code }
            ?.team(trainer)?.let { return it }
        return bosses.first[trainer] ?: emptyList()
    }

    override fun clockNote(progress: SaveProgress): String = SEASONS[season(progress)]

    /** Season index 0-3: the month from the save when valid, else the clock; seasons rotate monthly. */
    fun season(progress: SaveProgress?): Int {
        val month = progress?.variable(65537)?.takeIf { it in 1..12 } ?: gameNow().month.number
        return (month - 1) % 4
    }

    private companion object {
        const val GRASS = 0
        const val DARK_GRASS = 1
        const val RUSTLING_GRASS = 2
        const val SURF = 3
        const val RIPPLING_WATER = 4
        const val FISH = 5
        const val RIPPLING_FISH = 6
        const val METHODS = 7

        val SLOT_COUNTS = listOf(12, 12, 12, 5, 5, 5, 5)
        val SEASONS = listOf("SPRING", "SUMMER", "AUTUMN", "WINTER")
        val LAND_ODDS = listOf(20, 20, 10, 10, 10, 10, 5, 5, 4, 4, 1, 1)
        val WATER_ODDS = listOf(60, 30, 5, 4, 1)
    }

    data class Extras(
        val darkGrass: List<EncounterSlot>,
        val rustlingGrass: List<EncounterSlot>,
        val ripplingWater: List<EncounterSlot>,
        val ripplingFishing: List<EncounterSlot>,
    ) {
        fun isEmpty(): Boolean =
            darkGrass.isEmpty() && rustlingGrass.isEmpty() && ripplingWater.isEmpty() && ripplingFishing.isEmpty()
    }
}
