package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tr
import kotlin.math.roundToInt

// Gen 1 world data: wild encounter tables and boss objectives, with the
// randomizer's species swapped in when its shuffle matches this world.
class Gen1World(
    wildRaw: List<String>, bossRaw: List<String>,
    private val randomized: String? = null,
) : GuideWorld {

    private class Slot(val level: Int, val species: Int, val odds: Double)

    private val grass = HashMap<Int, List<Slot>>()       // map number -> slots
    private val water = HashMap<Int, List<Slot>>()       // map number -> slots
    private var oldRod: List<Slot> = emptyList()
    private var goodRod: List<Slot> = emptyList()
    private val superRod = HashMap<Int, List<Slot>>()    // map number -> slots

    /** The armed randomizer shuffle (see [GbRandomizer]) when its game title
     *  matches this world's randomized title, else null. */
    private val shuffle get() =
        GbRandomizer.shuffle?.takeIf { randomized != null && it.game.title == randomized }

    // Per-slot chances (out of 256) scaled to percentages.
    private fun parseSlots(raw: String) =
        raw.split(*charArrayOf()).filter { it.isNotEmpty() }.mapIndexed { i, p ->
            val f = p.split(*charArrayOf())
            Slot(f[0].toInt(), f[1].toInt(), SLOT_ODDS[i] * 100.0 / 256)
        }

    private fun parseRows(raw: String) =
        raw.split(*charArrayOf()).filter { it.isNotEmpty() }.map {
            val f = it.split(*charArrayOf())
            Slot(f[2].toInt(), f[1].toInt(), f[0].toDouble())
        }

    /** Merge slots per species: level range, summed odds rounded, highest
     *  odds first. */
    private fun merge(raw: List<Slot>): List<EncounterSlot> =
        raw.groupBy { it.species }.map { (species, ss) ->
            EncounterSlot(species, ss.minOf { it.level }, ss.maxOf { it.level },
                ss.sumOf { it.odds }.roundToInt())
        }.sortedByDescending { it.percent }

    init {
        for (row in wildRaw.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }) {
            val f = row.split(*charArrayOf())
            when (f[0]) {
                "" -> if (f[2].toInt() > 0) grass[f[1].toInt()] = parseSlots(f[3])
                "" -> if (f[2].toInt() > 0) water[f[1].toInt()] = parseSlots(f[3])
                "OLD" -> oldRod = parseRows(f[1])
                "GOOD" -> goodRod = parseRows(f[1])
                "" -> superRod[f[1].toInt()] = parseRows(f[2])
            }
        }
    }

    override fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters {
        val fishing = water.containsKey(num) || superRod.containsKey(num)
        val shuffled = shuffle
        return MapEncounters(
            // Shuffled ROM: slot levels and odds stay canonical, species are
            // the randomizer's (see GbRandomizer.Shuffle.grass).
            merge(applyCart(grass[num] ?: emptyList(), shuffled?.grass?.get(num))),
            merge(applyCart(water[num] ?: emptyList(), shuffled?.water?.get(num))),
            emptyList(),
            if (fishing) merge(oldRod) else emptyList(),
            if (fishing) merge(goodRod) else emptyList(),
            merge(superRod[num] ?: emptyList()),
        )
    }

    // Replace each slot's species with the shuffle's species for that slot
    // index, where the shuffle has one.
    private fun applyCart(slots: List<Slot>, cart: IntArray?): List<Slot> {
        if (cart == null) return slots
        return slots.mapIndexed { i, s ->
            Slot(s.level, if (i in cart.indices) cart[i] else s.species, s.odds)
        }
    }

    override fun party(trainer: Int, progress: SaveProgress): List<TrainerMon> =
        // The randomizer's party for this boss trainer when a shuffle is
        // armed and has one, else the canonical party.
        run {
            val t = lines.getOrNull(trainer)?.mons ?: emptyList()
            val shuffled = shuffle ?: return@run t
            val rid = G1_BOSS_TRAINERS.getOrNull(trainer) ?: return@run t
            shuffled.party(rid.first, rid.second) ?: t
        }

    // One boss-table row: key, title, where, done flags, optional team id
    // (the part after '='), and the party.
    private class Line(
        val key: String, val title: String, val where: String,
        val done: List<Int>, val team: Int?, val mons: List<TrainerMon>,
    )

    private val lines: List<Line> = bossRaw.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }.map {
        val f = it.split(*charArrayOf())
        Line(f[0], f[1], f[2], f[3].split(*charArrayOf()).filter { v -> v.isNotEmpty() }.map { v -> v.toInt() },
            f[4].takeIf { v -> v.isNotEmpty() }?.substringAfter('=')?.toInt(),
            f[5].split(*charArrayOf()).filter { it.isNotBlank() }.map { t ->
                val p = t.split(*charArrayOf())
                TrainerMon(p[1].toInt(), p[0].toInt(), p[2].toInt(),
                    p.getOrElse(3) { "" }.split(',').filter { it.isNotEmpty() }.map { s -> s.toInt() })
            })
    }.toList()

    // Rows are grouped by key into one boss each. When rows carry team ids,
    // the boss offers one choice per team (named after its highest-level
    // member) until the save's team variable matches one of them; the
    // current rung is then that team's row, otherwise the first row.
    val bosses: List<Boss> = lines.withIndex().groupBy { it.value.key }.map { (_, entries) ->
        val first = entries.first().value
        val team = entries.filter { it.value.team != null }
        Boss(first.title, first.where, 0, emptyList(),
            if (team.isEmpty()) null else ({ p ->
                val flag0 = p.variable(65536)
                if (team.any { it.value.team == flag0 }) emptyList()
                else team.map { (index, s) ->
                    Pair(tr("WITH {0}", speciesName(s.mons.maxBy { it.level }.species)), index) }
            }),
            { p -> first.done.any { p.flag(it) } },
            { p ->
                (team.firstOrNull { it.value.team == p.variable(65536) } ?: entries.first()).index
            },
        )
    }

    private companion object {
        val SLOT_ODDS = intArrayOf()
    }
}
