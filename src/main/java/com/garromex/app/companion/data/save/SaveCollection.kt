package com.garromex.app.companion.data.save

/**
 * Reads the whole collection — party AND every PC box — out of the loaded trade sides
 * (bad eggs excluded) for the smart-view's read-only list and the Dex coverage, plus
 * the order that list shows. Pure over [TradeSide]: game-agnostic (national dex via
 * [SaveGameData.nationalDex]).
 */
object SaveCollection {

    /** One mon in the collection smart-view: where it lives plus the lineup source. */
    class Item(val source: Int, val at: MonRef, val mon: SaveMon, val level: Int, val national: Int) {
        /** Non-egg Gen 3 retail mons in a PC box. */
        val palParkable: Boolean get() = at is MonRef.Pc && !mon.isEgg && mon is Gen3BoxMon && mon.rules.family == "retail"
    }

    enum class Sort { DEX, LEVEL, GAME }

    fun gather(sides: List<TradeSide>): List<Item> = buildList {
        // `source` is the side's index in [sides].
        sides.forEachIndexed { i, s ->
            val d = s.editor.data
            val mons = buildList<Triple<MonRef, SaveMon, Int>> {
                // Party.
                addAll(d.partyMons.mapIndexed { slot, m -> Triple(MonRef.Party(slot), m.mon, m.level) })
                // Every non-empty PC box slot.
                for (box in 0 until d.boxCount) {
                    // The index comes before the null filter, so slot numbers keep their box
                    // positions across empty gaps.
                    addAll(d.boxMons(box).mapIndexedNotNull { slot, m ->
                        if (m.isEmpty) null else Triple(MonRef.Pc(BoxSlot(box, slot)), m, m.level)
                    })
                }
            }
            // Bad eggs are dropped only here. An unknown national number becomes 0, which
            // [species] ignores.
            addAll(mons.filter { !it.second.isBadEgg }.map { (at, m, level) ->
                Item(i, at, m, level, m.game.nationalDex(m.species) ?: 0)
            })
        }
    }

    /** The lineup order (eggs sink last; never mutates). */
    fun sorted(items: List<Item>, sort: Sort): List<Item> = when (sort) {
        // false sorts before true, so eggs go last. Ties break by dex ascending, then higher level
        // first.
        Sort.DEX -> items.sortedWith(compareBy({ it.mon.isEgg }, { it.national }, { -it.level }))
        // Gather order: side by side, party before boxes, boxes in index order.
        Sort.GAME -> items
        Sort.LEVEL -> items.sortedWith(compareBy({ it.mon.isEgg }, { -it.level }, { it.national }))
    }

    /** Distinct National Dex species across non-egg mons (Dex coverage). */
    fun species(items: List<Item>): Int =
        items.filter { !it.mon.isEgg && it.national > 0 }.map { it.national }.toSet().size
}
