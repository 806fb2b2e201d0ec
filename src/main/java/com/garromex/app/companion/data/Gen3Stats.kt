package com.garromex.app.companion.data

private const val SHEDINJA = 292

/**
 * The six stats (HP, Attack, Defense, Speed, Sp. Atk, Sp. Def, in base-stat order) of a mon of
 * [species] at [level], by the Gen 3 formula that Gen 4 and 5 keep. A [nature] outside 0..24 is
 * neutral; Shedinja's HP is always 1.
 */
fun gen3Stats(species: Int, base: IntArray, ivs: List<Int>, evs: List<Int>, nature: Int, level: Int): List<Int> =
    (0 until 6).map { i ->
        val core = (2 * base[i] + ivs[i] + evs[i] / 4) * level / 100
        when {
            i == 0 && species == SHEDINJA -> 1
            i == 0 -> core + level + 10
            else -> {
                // Natures raise the stat at nature / 5 and lower the one at nature % 5, counted
                // from Attack; a nature that raises and lowers the same stat changes nothing.
                val up = nature / 5 + 1
                val down = nature % 5 + 1
                val stat = core + 5
                when {
                    nature !in 0..24 || up == down -> stat
                    i == up -> stat * 110 / 100
                    i == down -> stat * 90 / 100
                    else -> stat
                }
            }
        }
    }
