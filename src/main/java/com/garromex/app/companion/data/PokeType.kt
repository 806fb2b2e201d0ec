package com.garromex.app.companion.data

/**
 * The types, with their Gen 3 type id ([gen3]); Gen 3 keeps id 9 for the "???" type, later
 * games close the gap, and Fairy comes with Gen 6.
 */
enum class PokeType(val gen3: Int) {
    NORMAL(0), FIGHTING(1), FLYING(2), POISON(3), GROUND(4), ROCK(5), BUG(6), GHOST(7), STEEL(8),
    FIRE(10), WATER(11), GRASS(12), ELECTRIC(13), PSYCHIC(14), ICE(15), DRAGON(16), DARK(17), FAIRY(-1);

    /** This type's id in Gen 1 games (Bug and Ghost one past Rock's gap, the special types from 20), or null for Steel, Dark and Fairy, which Gen 1 lacks. */
    val gen1: Int?
        get() = when (this) {
            STEEL, DARK, FAIRY -> null
            NORMAL, FIGHTING, FLYING, POISON, GROUND, ROCK -> gen3
            BUG, GHOST -> gen3 + 1
            else -> gen3 + 10
        }

    /** This type's id in games of generation [gen], or null when that generation lacks it. */
    fun id(gen: Int): Int? = when {
        this == FAIRY -> if (gen >= 6) 17 else null
        gen <= 1 -> gen1
        gen == 2 -> when (this) {
            STEEL -> gen3 + 1
            DARK -> gen3 + 10
            else -> gen1
        }
        gen <= 3 -> gen3
        else -> if (gen3 > 9) gen3 - 1 else gen3
    }
}
