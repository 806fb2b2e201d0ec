package com.garromex.app.companion.data

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.random.Random

/**
 * The rules for choosing which species an encounter becomes. The pool, RNG,
 * strength and type lookups are all handed in.
 */
class SpeciesPicker(
    pool: List<Int>, private val o: RomRandomizer.Options,
    private val rnd: Random, private val bst: (Int) -> Int,
    private val types: (Int) -> Set<Int>, monotype: Int?,
) {
    /**
     * When no pool species carries the single type, the unfiltered pool is used instead of an
     * empty one.
     */
    val pool: List<Int> =
        monotype?.let { type -> pool.filter { type in types(it) }.takeIf { it.isNotEmpty() } } ?: pool

    // A single-type run skips every other type filter and theme.
    private val monotyped = monotype != null

    /**
     * IDs that have not been handed out yet, so "all catchable" can be honoured
     * by preferring them for wild encounters. Seeded with the full pool.
     */
    private val unplaced = this.pool.toMutableSet()

    /** Narrow a boss roster to a monotyped region's type, falling back to the full roster. */
    fun themed(from: List<Int>) =
        if (monotyped) from.filter { it in pool }.ifEmpty { from } else from

    /**
     * A replacement for [like]: never one in [avoid] while others are left,
     * narrowed by [need] (all types), else [only] (any type), else [keepType]
     * (a type shared with [like]), staying near its strength, and - when
     * [wild] - preferring an ID not handed out yet. A single-type region
     * ignores all three type filters.
     */
    fun pick(
        like: Int, avoid: Collection<Int> = emptyList(),
        keepType: Boolean = false, wild: Boolean = false,
        from: List<Int> = pool, only: Set<Int>? = null,
        need: Set<Int>? = null,
    ): Int {
        // If every entry is avoided, avoid is ignored rather than leaving nothing to pick.
        var candidates = from.filter { it !in avoid }.ifEmpty { from }
        if (need != null && !monotyped) {
            candidates = candidates.filter { types(it).containsAll(need) }.ifEmpty { candidates }
        } else if (only != null && !monotyped) {
            candidates = candidates.filter { s -> types(s).any { it in only } }.ifEmpty { candidates }
        } else if (keepType && !monotyped) {
            val want = types(like)
            candidates = candidates.filter { s -> types(s).any { it in want } }.ifEmpty { candidates }
        }
        val free = if (wild && o.allCatchable)
            candidates.filter { it in unplaced } else emptyList()
        // Free IDs get a strength window up to 300%, so an unused species still wins over a closer
        // but already placed one.
        val picked = if (free.isNotEmpty()) near(free, like, widest = 3.0)
        else near(candidates, like, widest = 1.0)
        // Whatever is picked for a wild slot leaves unplaced, even when it came from the wider
        // list after the free ones ran out.
        if (wild) unplaced -= picked
        return picked
    }

    /**
     * A random species from [from]; with similar strength on, one whose BST is
     * within a window around [like]'s that widens in 5% steps from 10% until it
     * holds six species or passes [widest].
     */
    private fun near(from: List<Int>, like: Int, widest: Double): Int {
        if (!o.similarStrength) return from.random(rnd)
        val target = bst(like)
        var spread = 0.1
        while (true) {
            // For target 400 and spread 0.1 the window is 360..440. A target of 0 only matches
            // exact zeros.
            val close = from.filter { abs(bst(it) - target) <= target * spread }
            // The loop always ends once spread passes [widest]. An empty window falls back to the
            // whole list, which must not be empty.
            if (close.size >= 6 || spread > widest) return close.ifEmpty { from }.random(rnd)
            spread += 0.05
        }
    }

    private fun reaches(graph: Map<Int, Set<Int>>, start: Int, goal: Int): Boolean {
        val seen = HashSet<Int>()
        val stack = ArrayDeque(listOf(start))
        while (stack.isNotEmpty()) {
            val naw = stack.removeLast()
            if (naw == goal) return true
            // seen.add returns false on a revisit, so cycles in the graph cannot loop forever.
            if (seen.add(naw)) graph[naw]?.let { stack += it }
        }
        return false
    }

    /** Re-rolls the target of each (species, evolves into) pair, in random order. */
    fun evolutions(entries: List<Pair<Int, Int>>): List<Int> {
        val paths = HashMap<Int, HashSet<Int>>()
        val out = IntArray(entries.size)
        val used = HashMap<Int, HashSet<Int>>()
        // Entries are handled in shuffled order, so which ones are constrained by earlier picks
        // differs from run to run.
        for (i in entries.indices.shuffled(rnd)) {
            val (from, into) = entries[i]
            val blocked = used.getOrPut(from) { HashSet() }
            // A species may not evolve into itself, into one of its own ancestors,
            // or into the same species as a sibling.
            val candidates = pool.filter { it != from && it !in blocked && !reaches(paths, it, from) }
            // With no legal candidate the original target is kept. pick is called without wild, so
            // this never consumes unplaced IDs.
            out[i] = if (candidates.isEmpty()) into else pick(into, from = candidates)
            blocked += out[i]
            paths.getOrPut(from) { HashSet() } += out[i]
        }
        return out.toList()
    }

    enum class Habitat(private val kinds: List<PokeType>, private val zoneKinds: List<PokeType> = kinds) {
        LAND(emptyList()),
        WATER(listOf(PokeType.WATER), listOf(PokeType.WATER, PokeType.ICE, PokeType.FLYING)),
        CAVE(listOf(PokeType.ROCK, PokeType.GROUND, PokeType.POISON, PokeType.STEEL, PokeType.DARK),
             listOf(PokeType.ROCK, PokeType.GROUND, PokeType.GHOST, PokeType.DARK, PokeType.STEEL)),
        ROCKS(listOf(PokeType.ROCK, PokeType.GROUND));

        /** The type ids of this habitat's encounters in [generation], or null when there are none. */
        fun types(generation: Int): Set<Int>? =
            kinds.mapNotNull { it.id(generation) }.toSet().ifEmpty { null }

        /** The type ids a zone of this habitat may be themed with in [generation], or null when there are none. */
        fun zoneTypes(generation: Int): Set<Int>? =
            zoneKinds.mapNotNull { it.id(generation) }.toSet().ifEmpty { null }
    }

    class Zone<K>(val key: K, val terrain: Habitat, val next: Set<K>)

    /**
     * One boss type per team. [RomRandomizer.BossTypes.OWN] keeps a team's own
     * most common type; otherwise types are dealt out without repeats until all
     * are used. Only types carried by at least four pool species are dealt, and
     * nothing is returned when there are none.
     */
    fun <K> themes(teams: Map<K, List<Int>>, mode: RomRandomizer.BossTypes, choices: List<Int>): Map<K, Int> {
        if (mode == RomRandomizer.BossTypes.OFF || monotyped) return emptyMap()
        /**
         * Types carried by fewer than four pool species are never dealt.
         */
        val usable = choices.filter { type -> pool.count { type in types(it) } >= 4 }
        if (usable.isEmpty()) return emptyMap()
        val bag = usable.toMutableList()
        return teams.mapValues { (_, team) ->
            if (mode == RomRandomizer.BossTypes.OWN) {
                // An empty team has no own type, so it gets a random usable type. An own type may
                // lie outside usable.
                ownType(team, types) ?: usable.random(rnd)
            } else {
                // The bag refills only when empty, so a type repeats only after every usable type
                // has been dealt.
                if (bag.isEmpty()) bag += usable
                val type = bag.random(rnd)
                bag.remove(type)
                type
            }
        }
    }

    /**
     * One theme type per region, handed out by neighbourhood so adjacent places
     * differ. Returns nothing when no type has at least [MIN_ZONE] pool species.
     */
    fun <K> zones(areas: List<Zone<K>>, mode: RomRandomizer.Zones, gen: Int): Map<K, Int> {
        if (mode == RomRandomizer.Zones.OFF || monotyped) return emptyMap()
        // distinct gives one count per id when several entries share an id in this generation.
        val species = PokeType.entries.mapNotNull { it.id(gen) }.distinct()
            .associateWith { type -> pool.count { type in types(it) } }
            .filterValues { it >= MIN_ZONE }
        if (species.isEmpty()) return emptyMap()
        val linked = HashMap<K, HashSet<K>>()
        // Self-links are skipped, and every link is stored both ways so either end sees the other.
        for (area in areas) for (n in area.next) if (n != area.key) {
            linked.getOrPut(area.key) { HashSet() } += n
            linked.getOrPut(n) { HashSet() } += area.key
        }
        val theme = LinkedHashMap<K, Int>()
        for (area in areas) {
            // Skipping keys that already have a theme means a repeated key keeps its first one.
            if (area.key in theme) continue
            // Draw weighted by how many pool species carry each type.
            var holders = species.keys.toList()
            if (mode == RomRandomizer.Zones.TERRAIN)
                // Terrain narrows the choice only when some fitting type qualifies. A habitat with
                // no zone types leaves it unchanged.
                area.terrain.zoneTypes(gen)?.let { fits -> holders = holders.filter { it in fits }.ifEmpty { holders } }
            val taken = linked[area.key].orEmpty().mapNotNull { theme[it] }.toSet()
            // A neighbour's type is avoided unless that would leave no holder at all.
            holders = holders.filter { it !in taken }.ifEmpty { holders }
            // With counts {A: 6, B: 10}, roll is 0..15. Values 0..5 give A and 6..15 give B. roll
            // is below the sum, so first always finds a type.
            var roll = rnd.nextInt(holders.sumOf { species.getValue(it) })
            theme[area.key] = holders.first { type ->
                roll -= species.getValue(type)
                roll < 0
            }
        }
        return theme
    }

    /**
     * What a theme demands of one encounter: the theme type, or for a water
     * encounter in a non-Water theme both types when at least two pool species
     * carry both, else Water alone.
     */
    fun zoneNeed(type: Int, water: Boolean, gen: Int): Set<Int> {
        // This assumes Water has an id in every generation passed in.
        val water3 = PokeType.WATER.id(gen)!!
        if (!water || type == water3) return setOf(type)
        return if (pool.count { s -> types(s).let { type in it && water3 in it } } >= 2)
            setOf(type, water3) else setOf(water3)
    }

    companion object {
        /** The fewest pool species a type needs to become a zone theme. */
        const val MIN_ZONE = 6

       /**
        * Every kept ability is also listed here, so a re-roll can never produce one.
        */
       val NEVER_ABILITIES = setOf(25, 54, 59, 76, 112, 121, 129, 149, 161)

        /** Abilities that are kept as they are rather than re-rolled. */
        val KEPT_ABILITIES = setOf(25, 59, 121, 149, 161)

        /** The type most common across [species], or null when they have none. */
        fun ownType(
            species: List<Int>, types: (Int) -> Set<Int>,
        ): Int? {
            val tally = HashMap<Int, Int>()
            for (s in species) for (t in types(s)) tally[t] = (tally[t] ?: 0) + 1
            val top = tally.maxOfOrNull { it.value } ?: return null
            // Ties fall to the lowest id other than Normal.
            val counts = tally.filterValues { it == top }.keys.sorted()
            return counts.firstOrNull { it != PokeType.NORMAL.gen3 } ?: counts.first()
        }

        /** [s] followed by its first evolutions, up to three stages, stopping at a repeat. */
        fun chain(s: Int, evolvesTo: (Int) -> List<Int>): List<Int> {
            val line = mutableListOf(s)
            while (line.size < 3) {
                // The takeIf stops a line that loops back on itself.
                val next = evolvesTo(line.last()).firstOrNull()?.takeIf { it !in line } ?: break
                line += next
            }
            return line
        }

        /**
         * The species at the same stage of the matching new line, or that line's
         * last stage when it is shorter; null when [species] is in no old line or
         * its line has no counterpart.
         */
        fun rivalSwap(
            species: Int, oldLines: List<List<Int>>, newLines: List<List<Int>>,
        ): Int? {
            for ((i, line) in oldLines.withIndex()) {
                val stage = line.indexOf(species)
                if (stage >= 0) {
                    val newLine = newLines.getOrNull(i) ?: return null
                    // A shorter new line maps later stages onto its final species.
                    return newLine.getOrNull(stage) ?: newLine.last()
                }
            }
            return null
        }

        /**
         * Roll every ability slot. Empty slots stay 0, kept abilities stay as
         * they were, and re-rolled slots never repeat a kept or earlier pick.
         */
        fun abilities(
            old: List<Int>, choices: List<Int>, rnd: Random,
        ): List<Int> {
            // Kept abilities are seeded into the set, and each pick is added to it, so later slots
            // cannot reuse either.
            val kept = old.filter { it in KEPT_ABILITIES }.toMutableSet()
            return old.map {
                when {
                    it == 0 -> 0
                    it !in KEPT_ABILITIES -> choices.filter { c -> c !in kept }.random(rnd).also { kept += it }
                    else -> it
                }
            }
        }

        fun abilityChoices(gen: Int): List<Int> {
            // This is the highest ability id offered. Any generation other than 3 or 4 uses 164.
            val max = when (gen) { 3 -> 76; 4 -> 123; else -> 164 }
            return (1..max).filter { it !in NEVER_ABILITIES }
        }

        /** [level] raised by [percent], rounded and capped at 100. */
        fun scaled(level: Int, percent: Int) =
            if (percent <= 0 || level <= 0) level else minOf(100, (level * (100 + percent) + 50) / 100)

    }
}
