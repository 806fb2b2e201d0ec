/*
 * Parses text blocks of wild encounter tables and boss trainer teams into lookup maps, and serves
 * them as the GuideWorld encounter and party views. The heartGold flag selects which of two record
 * layouts the wild data uses and which offsets and odds tables apply. Both parses run lazily,
 * once, on first use. When DsRandomizer.shuffle exists and its game code equals this world's
 * non-empty code, its species and teams take precedence over the parsed values. The hour from the
 * save or the device picks a time-of-day index, which chooses the species shown in time-dependent
 * slots.
 */
package com.garromex.app.companion.data

/**
 * wildRaw and bossesRaw may each hold many lines, and blank lines are skipped.
 */
class Gen4World(
    wildRaw: List<String>,
    bossesRaw: List<String>,
    internal val heartGold: Boolean,
    private val code: String = "",
) : GuideWorld {

    /**
     * A single level in the data gives min == max. In the heartGold layout, species holds one
     * entry per time period; elsewhere only species[0] is read.
     */
    class Slot(val min: Int, val max: Int, val species: IntArray)
    /**
     * In the heartGold layout, day and night are empty and rock and nightFish are filled. In the
     * other layout, rock is empty and both rates are 0. rods always holds exactly three entries.
     */
    class EncSet(
        val grassRate: Int, val grass: List<Slot>,
        val day: IntArray, val night: IntArray,
        val surfRate: Int, val surf: List<Slot>,
        val rockRate: Int, val rock: List<Slot>,
        val rods: List<Pair<Int, List<Slot>>>,
        val nightFish: Int,
    )
    class Wild(val maps: Map<Int, Int>, val sets: Map<Int, EncSet>)

    /**
     * A malformed line makes toInt or indexing throw on first access to wild, not at construction.
     */
    internal val wild: Wild by lazy {
        val maps = HashMap<Int, Int>()
        val sets = HashMap<Int, EncSet>()
        wildRaw.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }.forEach {
            val p = it.split("")
            // The first field is a record tag. One tag maps a map number to an encounter set id;
            // the other defines a set, with its field order chosen by heartGold. Lines with any
            // other tag are ignored.
            if (p[0] == "") maps[p[1].toInt()] = p[2].toInt()
            else if (p[0] == "") sets[p[1].toInt()] = if (heartGold) EncSet(
                p[2].toInt(), parseSlots(p[3]), intArrayOf(), intArrayOf(),
                p[4].toInt(), parseSlots(p[5]),
                p[6].toInt(), parseSlots(p[7]),
                listOf(p[8].toInt() to parseSlots(p[9]), p[10].toInt() to parseSlots(p[11]),
                       p[12].toInt() to parseSlots(p[13])),
                p[14].toInt())
            else EncSet(
                p[2].toInt(), parseSlots(p[3]), parseInts(p[4]), parseInts(p[5]),
                p[6].toInt(), parseSlots(p[7]),
                0, listOf(),
                listOf(p[8].toInt() to parseSlots(p[9]), p[10].toInt() to parseSlots(p[11]),
                       p[12].toInt() to parseSlots(p[13])), 0)
        }
        Wild(maps, sets)
    }

    private fun parseInts(s: String): IntArray =
        s.split(',').filter { it.isNotEmpty() }.map { it.toInt() }.toIntArray()

    /**
     * A slot list with no entries yields an empty list, since empty pieces are dropped before
     * parsing.
     */
    private fun parseSlots(s: String): List<Slot> =
        s.split("").filter { it.isNotEmpty() }.map {
            val (lv, sp) = it.split("")
            // min is the first level and max the last, so any middle values are ignored.
            val levels = lv.split("").map { l -> l.toInt() }
            Slot(levels.first(), levels.last(), parseInts(sp))
        }

    /**
     * first maps trainer id to its team; second maps the boss key to that id. A repeated key or id
     * keeps the last line's value.
     */
    private val bosses: Pair<Map<Int, List<TrainerMon>>, Map<String, Int>> by lazy {
        val mons = HashMap<Int, List<TrainerMon>>()
        val index = HashMap<String, Int>()
        bossesRaw.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }.forEach {
            val p = it.split("")
            val id = p[1].toInt()
            index[p[0]] = id
            mons[id] = p[2].split("").map {
                val b = it.split("")
                TrainerMon(b[1].toInt(), b[0].toInt(), b[2].toInt(),
                    (if (3 < b.size) b[3] else "").split(',')
                        .filter { m -> m.isNotEmpty() }.map { m -> m.toInt() })
            }
        }
        mons to index
    }

    /**
     * Returns flat triples (mapId, grassRate, surfRate) and skips maps whose set id has no parsed
     * set.
     */
    fun wildRates(): IntArray =
        wild.maps.flatMap { (mid, setId) ->
            val s = wild.sets[setId]
            if (s == null) emptyList<Int>() else listOf(mid, s.grassRate, s.surfRate)
        }.toIntArray()

    /**
     * Returns flat quadruples (mapId, offset, thisSpecies, otherSpecies) wherever the two worlds
     * differ for the same set id. Both worlds must use the heartGold layout.
     */
    fun otherVersionSlots(other: Gen4World): IntArray {
        if (!heartGold || !other.heartGold) return intArrayOf()
        val pairs = ArrayList<Int>()
        fun add(mapId: Int, offset: Int, a: Int, b: Int) {
            // Zero means no species, so a slot is reported only when both sides are filled and
            // they differ.
            if (a != b && a != 0 && b != 0) pairs.addAll(listOf(mapId, offset, a, b))
        }
        fun addWater(mapId: Int, base: Int, a: List<Slot>, b: List<Slot>) {
            // Each water slot takes 4 bytes at base + 2. For example, surf slot 1 gives 0x64 + 2 +
            // 4 = 0x6A.
            a.zip(b).forEachIndexed { j, (sa, sb) ->
                add(mapId, base + 2 + j * 4, sa.species.firstOrNull() ?: 0, sb.species.firstOrNull() ?: 0)
            }
        }
        wild.maps.forEach { (mapId, setId) ->
            val a = wild.sets[setId] ?: return@forEach
            val b = other.wild.sets[setId] ?: return@forEach
            // zip stops at the shorter list, so extra slots on either side are skipped.
            a.grass.zip(b.grass).forEachIndexed { zone, (sa, sb) ->
                val timed = minOf(3, sa.species.size, sb.species.size)
                for (period in 0 until timed) {
                    // Periods are 0x18 apart and zones 2 apart. For example, period 1, zone 2
                    // gives 0x14 + 0x18 + 4 = 0x30.
                    add(mapId, 0x14 + period * 0x18 + zone * 2, sa.species[period], sb.species[period])
                }
            }
            addWater(mapId, 0x64, a.surf, b.surf)
            addWater(mapId, 0x78, a.rock, b.rock)
            listOf(0x80, 0x94, 0xA8).forEachIndexed { i, base ->
                addWater(mapId, base,
                    a.rods.getOrNull(i)?.second ?: emptyList(),
                    b.rods.getOrNull(i)?.second ?: emptyList())
            }
            add(mapId, 0xC0, a.nightFish, b.nightFish)
        }
        return pairs.toIntArray()
    }

    /**
     * Throws IllegalStateException for an unknown key.
     */
    fun trainer(key: String): Int =
        bosses.second[key] ?: error("no boss $key")

    private val shuffle: DsRandomizer.Shuffle?
        get() = DsRandomizer.shuffle?.takeIf { code.isNotEmpty() && it.game.code == code }

    override fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters =
        encountersAt(num, timeOfDay(progress))

    override fun wildMaps(): Collection<Int> = wild.maps.keys.sorted()
    /**
     * Builds the same map at time indices 0, 1 and 2.
     */
    override fun encounterSets(num: Int): List<Pair<Int, MapEncounters>> =
        listOf(MORNING to encountersAt(num, 0), DAY to encountersAt(num, 1),
               3 to encountersAt(num, 2))

    private fun encountersAt(num: Int, t: Int): MapEncounters {
        // An unknown map or set gives six empty lists instead of failing.
        val idx = wild.maps[num] ?: return MapEncounters(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        val s = wild.sets[idx] ?: return MapEncounters(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        val cart = shuffle
        // Without a matching shuffle, or when it has nothing at that offset, the parsed species is
        // kept.
        fun cartAt(idx: Int, offset: Int, fallback: Int) = cart?.speciesAt(idx, offset) ?: fallback
        // Slots with species 0 are dropped, and duplicate species are folded into one slot. For
        // example, 5..7 at 20% and 8..9 at 10% become 5..9 at 30%. The result is sorted by
        // descending percent.
        fun merge(raw: List<Triple<Int, IntRange, Int>>): List<EncounterSlot> =
            raw.filter { it.first != 0 }.groupBy { it.first }.map { (sp, ps) ->
                EncounterSlot(sp, ps.minOf { it.second.first }, ps.maxOf { it.second.last }, ps.sumOf { it.third })
            }.sortedByDescending { it.percent }
        // A rate of 0 means the method is unavailable. A null offset skips the shuffle lookup, and
        // odds missing for an index count as 0.
        fun water(rate: Int, slots: List<Slot>, offOf: (Int) -> Int?, oddsSrc: List<Int>, forceNight: Int = -1): List<EncounterSlot> {
            if (rate == 0) return emptyList()
            val raw = slots.mapIndexed { j, sl ->
                val sp = when {
                    // At night, the forced slot shows nightFish when it is non-zero, looked up at
                    // offset 0xC0.
                    j == forceNight && s.nightFish != 0 && t == NIGHT -> cartAt(idx, 0xC0, s.nightFish)
                    else -> offOf(j)?.let { off -> cartAt(idx, off, sl.species[0]) } ?: sl.species[0]
                }
                Triple(sp, sl.min..sl.max, oddsSrc.getOrElse(j) { 0 })
            }
            return merge(raw)
        }
        // Platinum swaps grass slots 2 and 3 for day or night species;
        // HGSS keeps one species per time period in every slot.
        val land: List<EncounterSlot> = if (s.grassRate == 0) emptyList() else {
            val raw = s.grass.mapIndexed { zone, sl ->
                val sp = if (heartGold) {
                    // The offset uses the clamped period, but the fallback species is indexed by
                    // raw t and falls back to the first species.
                    val period = t.coerceIn(0, 2)
                    cartAt(idx, DsRandomizer.hgGrassOffset(period, zone),
                        sl.species.getOrElse(t) { sl.species.first() })
                } else when {
                    zone != 2 && zone != 3 -> cartAt(idx, DsRandomizer.grassOffset(zone), sl.species[0])
                    t == DAY -> { val j = zone - 2; cartAt(idx, DsRandomizer.dayOffset(j),
                        s.day.getOrElse(j) { sl.species[0] }) }
                    t == NIGHT -> { val j = zone - 2; cartAt(idx, DsRandomizer.nightOffset(j),
                        s.night.getOrElse(j) { sl.species[0] }) }
                    else -> cartAt(idx, DsRandomizer.grassOffset(zone), sl.species[0])
                }
                // LAND_ODDS has 12 entries, so a grass list longer than that would throw here.
                Triple(sp, sl.min..sl.max, LAND_ODDS[zone])
            }
            merge(raw)
        }
        return MapEncounters(land,
            water(s.surfRate, s.surf, { if (heartGold) DsRandomizer.hgSurfOffset(it) else DsRandomizer.surfOffset(it) }, WATER_ODDS),
            water(s.rockRate, s.rock, { if (heartGold) DsRandomizer.hgRockOffset(it) else null }, ROCK_SMASH_ODDS),
            s.rods[0].let {
                // Parsing always stores three rod entries, so indices 0 to 2 exist.
                water(it.first, it.second, { j -> encounterRodOffset(0, j) }, if (heartGold) HG_ROD_ODDS else PT_OLD_ROD_ODDS)
            },
            s.rods[1].let {
                // In the heartGold layout, slot 3 of this rod and slot 1 of the next are the ones
                // replaced at night.
                water(it.first, it.second, { j -> encounterRodOffset(1, j) }, if (heartGold) HG_ROD_ODDS else PT_ROD_ODDS,
                      if (heartGold) 3 else -1)
            },
            s.rods[2].let {
                water(it.first, it.second, { j -> encounterRodOffset(2, j) }, if (heartGold) HG_ROD_ODDS else PT_ROD_ODDS,
                      if (heartGold) 1 else -1)
            },
        )
    }

    /**
     * The shuffled team wins, then the parsed team; an unknown trainer gets an empty list.
     */
    override fun party(trainer: Int, progress: SaveProgress): List<TrainerMon> =
        shuffle?.team(trainer) ?: bosses.first[trainer] ?: emptyList()

    override fun clockNote(progress: SaveProgress): String = when (timeOfDay(progress)) {
        MORNING -> "MORNING"; DAY -> "DAY"; else -> "NIGHT"
    }

    private fun timeOfDay(progress: SaveProgress?): Int {
        // Save time overrides the device clock.
        val h = progress?.variable(0x10000) ?: gameNow().hour
        // For example, hour 9 is MORNING, 10 and 19 are DAY, and 20 or 3 is NIGHT.
        return when (h) { in 4..9 -> MORNING; in 10..19 -> DAY; else -> NIGHT }
    }

    private fun encounterRodOffset(rod: Int, j: Int) =
        if (heartGold) DsRandomizer.hgRodOffset(rod, j) else DsRandomizer.rodOffset(rod, j)

    private companion object {
        // Each table's percentages sum to 100 and are indexed by slot position.
        val LAND_ODDS = listOf(20, 20, 10, 10, 10, 10, 5, 5, 4, 4, 1, 1)
        val WATER_ODDS = listOf(60, 30, 5, 4, 1)
        val PT_OLD_ROD_ODDS = listOf(60, 30, 5, 4, 1)
        val PT_ROD_ODDS = listOf(40, 40, 15, 4, 1)
        val HG_ROD_ODDS = listOf(40, 30, 15, 10, 5)
        val ROCK_SMASH_ODDS = listOf(80, 20)
        const val MORNING = 0; const val DAY = 1; const val NIGHT = 2
    }
}
