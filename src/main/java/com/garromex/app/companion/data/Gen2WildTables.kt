package com.garromex.app.companion.data

import kotlin.math.roundToInt

/**
 * Wild-encounter tables parsed from text lines: land and water slots by map
 * id, the fish / tree / rock table ids per map, and the fish, tree and
 * time-of-day fish pools by table id.
 */
class Gen2WildTables(raw: List<String>) {

    class Slot(val level: Int, val species: Int, val odds: Int = 0)

    val grass = HashMap<Int, Pair<IntArray, List<Slot>>>()
    val water = HashMap<Int, Pair<Int, List<Slot>>>()
    val fishMaps = HashMap<Int, Int>()
    val treeMaps = HashMap<Int, Int>()
    val rockMaps = HashMap<Int, Int>()
    val fish = HashMap<Int, List<List<Slot>>>()
    val trees = HashMap<Int, Pair<List<Slot>, List<Slot>>>()
    val timeFish = HashMap<Int, Pair<Slot, Slot>>()

    private fun rows(row: String): List<Slot> = row.split("")
        .filter { it.isNotEmpty() }
        .map { y -> y.split("").let { Slot(it[2].toInt(), it[1].toInt(), it[0].toInt()) } }
    private fun pairs(row: String): List<Slot> = row.split("")
        .filter { it.isNotEmpty() }
        .map { y -> y.split("").let { Slot(it[1].toInt(), it[0].toInt()) } }
    private fun mon(row: String): Slot = row.split("").let { Slot(it[1].toInt(), it[0].toInt()) }

    init {
        for (line in raw.asSequence().flatMap { it.lineSequence() }.filter { it.isNotBlank() }) {
            val p = line.split("")
            val map by lazy { p[1].toInt() shl 8 or p[2].toInt() }
            when (p[0]) {
                "" -> grass[map] = Pair(p[3].split(',').map { it.toInt() }.toIntArray(), pairs(p[4]))
                "" -> water[map] = Pair(p[3].toInt(), pairs(p[4]))
                "" -> fishMaps[map] = p[3].toInt()
                "" -> treeMaps[map] = p[3].toInt()
                "" -> rockMaps[map] = p[3].toInt()
                "" -> fish[p[1].toInt()] = p.drop(2).map { rows(it) }
                "" -> trees[p[1].toInt()] = Pair(rows(p[2]), rows(if (p.size > 3) p[3] else ""))
                "" -> timeFish[p[1].toInt()] = Pair(mon(p[2]), mon(p[3]))
            }
        }
    }

    /**
     * Groups rows by species into one [EncounterSlot] each (lowest first level,
     * highest last level, summed chance rounded), highest chance first.
     */
    fun merge(rows: List<Triple<Int, IntRange, Double>>): List<EncounterSlot> =
        rows.groupBy { it.first }
            .map { (sp, list) ->
                EncounterSlot(
                    sp, list.minOf { it.second.first }, list.maxOf { it.second.last },
                    list.sumOf { it.third }.roundToInt()
                )
            }
            .sortedByDescending { it.percent }
}
