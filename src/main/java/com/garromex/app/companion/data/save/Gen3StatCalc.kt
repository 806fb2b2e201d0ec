package com.garromex.app.companion.data.save

/**
 * Gen III stat maths:
 * HP = ((2*base + iv + ev/4) * level / 100) + level + 10 (Shedinja: always 1);
 * others substitute "+5" and apply nature. Returns HP, Atk, Def, Spe, SpA, SpD.
 */
object Gen3StatCalc {
    fun stats(species: Int, level: Int, ivs: IntArray, evs: IntArray, nature: Int): IntArray {
        val base = Gen3Species.baseStats(species)
        val result = IntArray(6)
        // Shedinja's HP stays 1 at every level.
        result[0] = if (species == Gen3Species.SHEDINJA) 1
        else (2 * base[0] + ivs[0] + evs[0] / 4) * level / 100 + level + 10
        for (i in 1..5) {
            var v = (2 * base[i] + ivs[i] + evs[i] / 4) * level / 100 + 5
            // Nature n raises stat n/5 and lowers stat n%5 among Atk..SpD. Nature 1 raises Atk and
            // lowers Def, and 0, 6, 12... are neutral.
            val plus = nature / 5
            val minus = nature % 5
            if (plus != minus) {
                when (i - 1) {
                    // Multiplying before dividing truncates once: 100 becomes 110 or 90.
                    plus -> v = v * 110 / 100
                    minus -> v = v * 90 / 100
                }
            }
            result[i] = v
        }
        return result
    }

    fun stats(mon: Gen3BoxMon, level: Int): IntArray =
        stats(mon.species, level, mon.ivs, mon.evs, mon.nature)
}
