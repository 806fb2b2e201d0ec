package com.garromex.app.companion.data

object PcGameTypes {
    data class Type(val id: Int, val name: String, val weak: List<Int>, val resist: List<Int>, val immune: List<Int>)

    @Volatile var names: Map<Int, String> = emptyMap()
    // (attacking type * 100 + defending type) -> multiplier x100 (200 / 50 / 0).
    @Volatile var chart: Map<Int, Int> = emptyMap()

    /**
     * Replaces both tables. Each Type lists the attacking type ids that hit it for double, half or
     * no damage, so keys are built as attacker * 100 + defender.
     */
    fun set(types: List<Type>) {
        names = types.associate { it.id to it.name }
        chart = buildMap {
            for (t in types) {
                // For example, defending type 3 weak to attacking type 10 gives key 1003 -> 200.
                // Ids must stay below 100 or keys collide.
                for (d in t.weak) put(d * 100 + t.id, 200)
                for (d in t.resist) put(d * 100 + t.id, 50)
                // Written last, so a pair found in several lists keeps immune over resist over
                // weak.
                for (d in t.immune) put(d * 100 + t.id, 0)
            }
        }
    }
}

/**
 * How every type of [PcGameTypes] hits a creature of types [t1] and [t2] (255 for none, or the
 * same type again): the chart's multipliers, missing pairs counting as x1, multiplied over both
 * types. Weaknesses run from the largest multiplier down, resistances from the smallest up.
 */
fun typeMatchups(t1: Int, t2: Int): TypeMatchups {
    val strong = mutableListOf<TypeMatchup>()
    val weak = mutableListOf<TypeMatchup>()
    val immune = mutableListOf<TypeMatchup>()
    val chart = PcGameTypes.chart
    for ((attack, name) in PcGameTypes.names.toSortedMap()) {
        var pct = chart[attack * 100 + t1] ?: 100
        if (t2 != 255 && t2 != t1) pct = pct * (chart[attack * 100 + t2] ?: 100) / 100
        val m = TypeMatchup(name, formatMultiplier(pct), pct)
        when {
            pct == 0 -> immune += m
            pct > 100 -> strong += m
            pct < 100 -> weak += m
        }
    }
    return TypeMatchups(strong.sortedByDescending { it.pct }, weak.sortedBy { it.pct }, immune)
}

/**
 * The mon with each of its damaging moves rated against every one of [foes] on the [PcGameTypes]
 * chart, missing pairs counting as x1 over both of a foe's types. Moves without power, or of a type
 * the chart doesn't name, stay unrated.
 */
fun MonView.withMovesVs(foes: List<MonView>): MonView {
    val ids = PcGameTypes.names.entries.associate { (id, name) -> name to id }
    return copy(moves = moves.map { mv ->
        val attack = ids[mv.type]
        if (mv.power <= 0 || attack == null) mv
        else mv.copy(vs = foes.map { foe ->
            val pct = foe.types.mapNotNull { ids[it] }.distinct()
                .fold(100) { p, d -> p * (PcGameTypes.chart[attack * 100 + d] ?: 100) / 100 }
            MoveVsFoe(foe.name, formatMultiplier(pct), pct)
        })
    })
}

/** The mon with its damaging moves rated against the one [foe]. */
fun MonView.withMovesVs(foe: MonView): MonView = withMovesVs(listOf(foe))
